package com.velvinor.hotspot.monitor

/** How confident the extractor is that a field is the standard account-usage stat. */
enum class PortalFieldConfidence { HIGH, MEDIUM }
