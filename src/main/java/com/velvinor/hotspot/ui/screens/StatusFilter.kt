package com.velvinor.hotspot.ui.screens

/** One chip of the top-up board's status row: the status [key] sent to the server ("" for all) and its [label]. */
internal data class StatusFilter(val key: String, val label: String)
