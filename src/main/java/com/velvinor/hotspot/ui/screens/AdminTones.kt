package com.velvinor.hotspot.ui.screens

import androidx.compose.ui.graphics.Color

// Severity tones of the admin's server, health and live-log views (moved out of AdminLiveLog.kt so
// that the server view's gauges have them too), and the tone of a healthy reading.
val SevInfo     = Color(0xFF8A93AD)
val SevNotice   = Color(0xFF4F8CFF)
val SevWarning  = Color(0xFFFFB547)
val SevCritical = Color(0xFFFF5C7A)
val AdminOk     = Color(0xFF1FA35C)
// The tone of a bad reading or a risky action (a negative balance, a mandatory update).
val adminBad    = SevCritical
