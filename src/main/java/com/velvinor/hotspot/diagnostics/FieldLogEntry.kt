package com.velvinor.hotspot.diagnostics

/** One field-support log event. */
data class FieldLogEntry(
    val id: Long,
    val atMillis: Long,
    val level: FieldLogLevel,
    val tag: String,
    val message: String,
    val details: Map<String, String> = emptyMap(),
)
