package com.velvinor.hotspot.ui

/** Auth state and network slug to go back to. */
private data class PlatformReturn(val state: AuthUiState, val networkSlug: String?)
