/*
 * Names the five stages of the marketplace flow, from networks to history.
 */
package com.velvinor.hotspot.ui

enum class MarketplaceStage { Networks, Packages, Confirmation, Success, History }
