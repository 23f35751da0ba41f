/*
 * Three severity levels for a FieldLogEntry; enum order runs INFO, WARN, ERROR.
 */
package com.velvinor.hotspot.diagnostics

enum class FieldLogLevel { INFO, WARN, ERROR }
