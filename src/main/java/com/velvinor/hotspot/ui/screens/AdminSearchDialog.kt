/*
 * Shows a full-screen search panel. The query, busy flag, result and focus requester are
 * remembered here and passed into the panel content. An effect keyed on the query text runs the
 * repository search once the trimmed query has two or more characters. A newer query cancels the
 * previous run before that run can write its result. Failures other than cancellation leave a null
 * result. The remaining composables are pieces the panel uses: a group heading, a result row, a
 * centred note and the starting hint.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.velvinor.hotspot.data.model.AdminSearchResult
import com.velvinor.hotspot.ui.AuthViewModel
import kotlin.coroutines.cancellation.CancellationException

/**
 * The console's search over users, top-up requests and networks: the panel
 * (`AdminSearchDialogContent`) over the whole screen; each change of the query drops the search
 * still running for the one before.
 */
@Composable
fun AdminSearchDialog(brand: Color, viewModel: AuthViewModel, onClose: () -> Unit) {
    val query = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<AdminSearchResult?>(null) }
    val focus = remember { FocusRequester() }
    val scheme = MaterialTheme.colorScheme
    // A colour set built from the current theme and the brand colour for the panel content, with
    // dark set to false.
    val colors = AdminColors(
        dark = false, page = scheme.background, heroTop = brand, heroBase = scheme.primaryContainer, onHero = Color.White,
        nav = scheme.surface, navIcon = scheme.onSurfaceVariant, emphasisBg = brand.copy(alpha = 0.12f),
        emphasisSub = scheme.onSurfaceVariant, emphasisValue = brand, badgeBg = scheme.surfaceVariant,
        badgeText = scheme.onSurface, glow = 0.3f,
    )
    LaunchedEffect(query.value) {
        val q = query.value.trim()
        // For example, "a" runs nothing, while "ab " trims to "ab" and searches. A short query
        // clears busy but keeps the last result on screen.
        if (q.length < 2) { busy.value = false; return@LaunchedEffect }
        busy.value = true
        // Cancellation is rethrown, so a search dropped for a newer query neither stores null nor
        // clears busy; the newer run sets busy itself.
        result.value = runCatching { viewModel.platformAdminRepository.search(q) }
            .onFailure { if (it is CancellationException) throw it }.getOrNull()
        busy.value = false
    }
    // Turning off the platform default width lets the surface fill the whole screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = scheme.background) {
            // The content call's result is invoked at once by the trailing parentheses.
            AdminSearchDialogContent(brand, colors, onClose, focus, query, busy, result, viewModel)()
        }
    }
    // runCatching absorbs the exception that requestFocus throws if the requester is not yet
    // attached.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
}

/** A heading over one kind of result. */
@Composable
internal fun SearchGroup(title: String) {
    Text(title, Modifier.padding(top = 12.dp, bottom = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/** One result: its letter in a tile, title and details, and an amount when it has one. */
@Composable
internal fun SearchRow(letter: String, title: String, sub: String, trailing: String?, brand: Color, onClick: () -> Unit) {
    // Clipping before clickable keeps the press ripple inside the rounded shape.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).clickable(onClick = onClick).padding(vertical = 8.dp, horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The letter sits centred in a 40dp tile tinted with the brand colour at 14% alpha.
        Box(Modifier.size(40.dp).clip(RoundedCornerShape(13.dp)).background(brand.copy(alpha = 0.14f)), contentAlignment = Alignment.Center) {
            Text(letter, color = brand, fontWeight = FontWeight.ExtraBold, fontSize = 17.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 15.sp, maxLines = 1)
            Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp, maxLines = 1)
        }
        // A row without an amount leaves the end side empty.
        trailing?.let { Text(it, color = brand, fontWeight = FontWeight.Bold, fontSize = 14.sp) }
    }
}

/** The line shown in place of results (nothing found, or the search failed). */
@Composable
internal fun EmptyNote(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(vertical = 30.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
}

/** What can be searched for, before two letters are typed. */
@Composable
internal fun SearchHint() {
    EmptyNote("اكتب حرفين على الأقل: رقم جوال أو اسم أو رقم طلب شحن أو اسم شبكة.")
}
