package com.velvinor.hotspot.ui.screens

/**
 * needsReference defaults to false, so a method asks for no reference unless set.
 */
internal data class BankMethod(
    val key: String,
    val title: String,
    val hint: String,
    val needsReference: Boolean = false,
)
