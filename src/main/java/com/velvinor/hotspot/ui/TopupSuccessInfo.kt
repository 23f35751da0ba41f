package com.velvinor.hotspot.ui

/**
 * Outcome of a top-up request; [approved] tells whether the request was approved.
 */
data class TopupSuccessInfo(val requestNumber: String?, val amount: String, val approved: Boolean)
