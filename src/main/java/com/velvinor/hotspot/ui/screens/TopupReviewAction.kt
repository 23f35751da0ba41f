/*
 * Carries out an admin's reply to a top-up request from the note dialog. It closes the dialog,
 * then passes the request id, an action code and the trimmed note to the view model.
 */
package com.velvinor.hotspot.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.velvinor.hotspot.data.model.AdminTopupRequest
import com.velvinor.hotspot.ui.AuthViewModel

private class TopupReviewAction(
    private val reject: Boolean,
    private val dialog: MutableState<AdminTopupRequest?>,
    private val note: String,
    private val context: Context,
    private val model: AuthViewModel,
    private val request: AdminTopupRequest,
) : () -> Unit {
    override fun invoke() = runTopupReviewAction(reject, dialog, note, context, model, request)
}

/** Closes the note dialog and sends [note]: a rejection when [reject], else a request for information. */
private fun runTopupReviewAction(
    reject: Boolean,
    dialog: MutableState<AdminTopupRequest?>,
    note: String,
    @Suppress("UNUSED_PARAMETER") context: Context,
    model: AuthViewModel,
    request: AdminTopupRequest,
) {
    // Cleared before the call, so the dialog is closed even if the action call throws.
    dialog.value = null
    // Sends "reject" or "need_info"; a note of "  blurry photo " goes out as "blurry photo".
    model.actOnTopupRequest(request.id, if (reject) "reject" else "need_info", note.trim())
}
