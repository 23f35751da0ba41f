/*
 * One money entry: an amount, a method key, and an optional reference and note.
 */
package com.velvinor.hotspot.ui.screens

internal data class BankEntry(
    val amount: Double,
    val method: String,
    val reference: String?,
    val note: String?,
)
