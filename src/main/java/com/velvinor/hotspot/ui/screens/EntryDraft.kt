package com.velvinor.hotspot.ui.screens

/**
 * The working draft of one entry: what kind of event it is and the details so
 * far.
 */
data class EntryDraft(
    val kind: String = "gift",
    val userId: String? = null,
    /** What to show them instead of the meaningless ID. */
    val userLabel: String? = null,
    val networkId: String? = null,
    /** What to show them instead of the meaningless ID. */
    val networkName: String? = null,
    val amount: String = "",
)
