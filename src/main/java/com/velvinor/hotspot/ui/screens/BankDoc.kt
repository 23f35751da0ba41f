/*
 * Immutable data for one receipt: kind, number, amount, optional amount in words, label–value rows
 * and a reversed flag.
 */
package com.velvinor.hotspot.ui.screens

internal data class BankDoc(
    val kind: String,
    val number: String,
    val amount: Double,
    val amountWords: String? = null,
    val rows: List<Pair<String, String>>,
    val reversed: Boolean = false,
    val issuer: String = "المحفظة الإلكترونية",
)
