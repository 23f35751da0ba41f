package com.velvinor.hotspot.ui.screens.settings

// ─────────────────────────────────────────────────────────────────────────────
// Hub
// ─────────────────────────────────────────────────────────────────────────────

enum class HubMode { Account, Settings }
