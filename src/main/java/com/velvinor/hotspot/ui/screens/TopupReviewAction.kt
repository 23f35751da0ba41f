package com.velvinor.hotspot.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.model.AdminTopupRequest
import com.velvinor.hotspot.ui.AuthViewModel

/**
 * Bundles the review inputs so the action can be passed wherever a plain () -> Unit callback is
 * expected.
 */
private class TopupReviewAction(
    private val flag: Boolean,
    private val state: MutableState<AdminTopupRequest?>,
    private val text: String,
    private val context: Context,
    private val model: AuthViewModel,
    private val request: AdminTopupRequest,
) : () -> Unit {
    override fun invoke() = runTopupReviewAction(flag, state, text, context, model, request)
}
