package com.velvinor.hotspot.ui.screens.settings

// ─────────────────────────────────────────────────────────────────────────────
// PIN
// ─────────────────────────────────────────────────────────────────────────────

enum class PinSetupMode { Create, Change, Forgot }
