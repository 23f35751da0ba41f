package com.velvinor.hotspot.data.routeros

/** Result of a RouterOS command: data rows plus the final done attributes. */
data class RouterOsCommandResult(
    val rows: List<Map<String, String>>,
    val done: Map<String, String>,
)
