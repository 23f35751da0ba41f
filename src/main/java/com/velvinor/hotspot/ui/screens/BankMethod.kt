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

/** Money received in hand or by a transfer (whose number is asked for). */
internal val cashMethods = listOf(
    BankMethod("cash", "نقداً", "استلمت المبلغ يداً بيد"),
    BankMethod("transfer", "حوالة", "حوالة بنكية أو عبر صرّاف", needsReference = true),
)
