/*
 * Passes small pieces of Compose state through one-line getters and setters, and re-calls the
 * admin board, request, alert and support composables from wrappers that take their colors as raw
 * Long values. Each wrapper builds a Color from each Long argument by reinterpreting its bits as
 * the packed ULong that Color wraps, then forwards the other arguments unchanged. The getters and
 * setters share nothing beyond the MutableState handed in, so each caller owns that state and its
 * lifetime.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.velvinor.hotspot.admin.AlertProfile
import com.velvinor.hotspot.data.model.AdminTopupRequest
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

// Small state readers and writers used by the support, requests and alert sections, plus
// wrappers that re-invoke each composable with its arguments when its scope restarts.

fun readSupportInput(state: MutableState<String>): String = state.value

/**
 * Reading value during composition subscribes the calling scope, so a later write through the
 * matching writer makes that scope recompose.
 */
fun readSupportNumber(state: MutableState<String>): String = state.value

private fun readSupportExpanded(state: MutableState<Boolean>): Boolean = state.value

/**
 * Assigning value notifies any composition that read this state, which then recomposes with the
 * new value.
 */
fun writeSupportExpanded(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSupportMessage(state: MutableState<String>): String = state.value

private fun writeRequestsSearch(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeRequestsStatus(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The whole list is swapped in by assignment, since readers of this state only see a change made
 * through value.
 */
private fun writeRequestsList(state: MutableState<List<AdminTopupRequest>>, value: List<AdminTopupRequest>) {
    state.value = value
}

private fun writeRequestsCounts(state: MutableState<Map<String, Int>>, value: Map<String, Int>) {
    state.value = value
}

private fun writeRequestsNote(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeRequestsReason(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeAlertProfileName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeAlertProfileValue(state: MutableState<String>, value: String) {
    state.value = value
}

fun writeSupportInput(state: MutableState<String>, value: String) {
    state.value = value
}

fun writeSupportNumber(state: MutableState<String>, value: String) {
    state.value = value
}

fun writeSupportMessage(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Long to ULong is a bit-for-bit reinterpretation, so a Long taken from Color.value.toLong() gives
 * back the same color, and a negative Long such as -1L becomes 18446744073709551615uL instead of
 * failing. Here background feeds brand, foreground feeds text, accent feeds muted, and title is
 * passed as initialTab.
 */
@Composable
private fun restartAdminTopupBoard(
    state: AuthUiState,
    model: AuthViewModel,
    background: Long,
    foreground: Long,
    accent: Long,
    title: String
) {
    AdminTopupBoard(
        state = state,
        viewModel = model,
        brand = Color(background.toULong()),
        text = Color(foreground.toULong()),
        muted = Color(accent.toULong()),
        initialTab = title
    )
}

/**
 * Uses the same argument mapping as restartAdminTopupBoard: background to brand, foreground to
 * text, accent to muted, title to initialTab.
 */
@Composable
private fun restartAdminTopupBoardSecond(
    state: AuthUiState,
    model: AuthViewModel,
    background: Long,
    foreground: Long,
    accent: Long,
    title: String
) {
    AdminTopupBoard(
        state = state,
        viewModel = model,
        brand = Color(background.toULong()),
        text = Color(foreground.toULong()),
        muted = Color(accent.toULong()),
        initialTab = title
    )
}

/**
 * Uses the same argument mapping as restartAdminTopupBoard, with title again becoming initialTab.
 */
@Composable
private fun restartAdminTopupBoardThird(
    state: AuthUiState,
    model: AuthViewModel,
    background: Long,
    foreground: Long,
    accent: Long,
    title: String
) {
    AdminTopupBoard(
        state = state,
        viewModel = model,
        brand = Color(background.toULong()),
        text = Color(foreground.toULong()),
        muted = Color(accent.toULong()),
        initialTab = title
    )
}

@Composable
private fun restartAlertProfileCard(
    profile: AlertProfile,
    background: Long,
    foreground: Long,
    accent: Long
) {
    // Here background becomes accent, foreground becomes textColor and accent becomes mutedColor,
    // so the name accent points to a different slot on each side.
    AlertProfileCard(
        profile = profile,
        accent = Color(background.toULong()),
        textColor = Color(foreground.toULong()),
        mutedColor = Color(accent.toULong())
    )
}

@Composable
private fun restartAlertSettingsSection(
    background: Long,
    foreground: Long,
    accent: Long
) {
    // Only the three colors are forwarded; this section receives no view model or other state.
    AlertSettingsSection(
        brand = Color(background.toULong()),
        text = Color(foreground.toULong()),
        muted = Color(accent.toULong())
    )
}

@Composable
private fun restartRequestCard(
    request: AdminTopupRequest,
    background: Long,
    foreground: Long,
    accent: Long,
    onClick: () -> Unit
) {
    // onClick is passed through untouched, so the card runs whatever handler the caller supplied.
    RequestCard(
        request = request,
        brand = Color(background.toULong()),
        text = Color(foreground.toULong()),
        muted = Color(accent.toULong()),
        onClick = onClick
    )
}

@Composable
private fun restartRequestsSection(
    model: AuthViewModel,
    background: Long,
    foreground: Long,
    accent: Long
) {
    // Maps background to brand, foreground to text and accent to muted before handing over the
    // view model.
    RequestsSection(
        viewModel = model,
        brand = Color(background.toULong()),
        text = Color(foreground.toULong()),
        muted = Color(accent.toULong())
    )
}

@Composable
private fun restartRequestsSectionSecond(
    model: AuthViewModel,
    background: Long,
    foreground: Long,
    accent: Long
) {
    // Uses the same mapping as restartRequestsSection, with model passed as viewModel.
    RequestsSection(
        viewModel = model,
        brand = Color(background.toULong()),
        text = Color(foreground.toULong()),
        muted = Color(accent.toULong())
    )
}

@Composable
private fun restartSettingRow(
    title: String,
    background: Long,
    content: @Composable () -> Unit
) {
    // Only background is converted to a Color; the content lambda is forwarded as-is and is not
    // called here.
    SettingRow(
        title = title,
        color = Color(background.toULong()),
        content = content
    )
}

@Composable
private fun restartSupportWhatsappBlock(
    model: AuthViewModel,
    background: Long,
    foreground: Long,
    accent: Long
) {
    // The view model goes to a parameter named model, unlike the viewModel parameter that
    // RequestsSection and AdminTopupBoard take.
    SupportWhatsappBlock(
        model = model,
        brand = Color(background.toULong()),
        text = Color(foreground.toULong()),
        muted = Color(accent.toULong())
    )
}
