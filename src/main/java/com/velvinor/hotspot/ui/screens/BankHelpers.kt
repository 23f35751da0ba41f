package com.velvinor.hotspot.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.remember
import com.velvinor.hotspot.data.model.WalletStatement
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.screens.owner.oMoney
import com.velvinor.hotspot.ui.screens.owner.problem
import com.velvinor.hotspot.ui.theme.Ishaar
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The wallet's time zone (Yemen, UTC+3, no daylight saving). */
internal val aden: ZoneId = ZoneId.of("Asia/Aden")

// Bank screens' palette: brand violet, deep night ink, mint for money in.
internal val bankViolet = Ishaar.Violet
internal val bankInk = AuthInk
internal val bankMint = Ishaar.Mint
internal val bankGold = BankGold
internal val bankOk = BankOk
internal val bankBad = BankBad
internal val bankBrush = BankBrush
internal val bankEase = BankEase
internal val bankVioletDeep = Color(0xFF5B3FD6)
internal val bankSubtle = Color(0xFF8A8FA8)

/** Arabic-Indic and Persian digits made Latin; anything that isn't a digit is dropped. */
internal fun String.latinDigits(): String = buildString {
    for (c in this@latinDigits) when (c) {
        in '0'..'9' -> append(c)
        in '\u0660'..'\u0669' -> append('0' + (c - '\u0660'))
        in '\u06F0'..'\u06F9' -> append('0' + (c - '\u06F0'))
    }
}

/** Copies [text] to the clipboard under [label] and says so. */
internal fun copyToClipboard(context: Context, label: String, text: String) {
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(label, text))
    Toast.makeText(context, "تم النسخ", Toast.LENGTH_SHORT).show()
}

/** The clipboard's text, trimmed; null when it holds none. */
internal fun pasteFromClipboard(context: Context): String? =
    context.getSystemService(ClipboardManager::class.java)?.primaryClip?.takeIf { it.itemCount > 0 }
        ?.getItemAt(0)?.coerceToText(context)?.toString()?.trim()?.takeIf { it.isNotEmpty() }

/** The bank screens' main button: full width, brand gradient, a spinner while [busy]. */
@Composable
internal fun PremiumActionButton(label: String, busy: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    val on = enabled && !busy
    Box(
        Modifier.fillMaxWidth().height(54.dp).clip(RoundedCornerShape(18.dp))
            .background(if (on) bankBrush else SolidColor(bankSubtle.copy(alpha = 0.35f)))
            .clickable(enabled = on, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (busy) CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.5.dp)
        else Text(label, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * A riyal amount as Latin digits with comma grouping: whole amounts drop the decimals
 * (1234 gives "1,234"), others keep two ("1234.5" gives "1,234.50"). No currency word and no
 * direction mark; callers add those.
 */
internal fun riyal(amount: Number): String = oMoney(amount.toString()).removePrefix("\u200E")

/**
 * An ISO timestamp shown in Aden time with [pattern] (Arabic day and month names, Latin digits).
 * A bare date is taken as that day; input that does not parse is returned as it came.
 */
internal fun isoToLocal(iso: String?, pattern: String): String {
    if (iso == null) return ""
    val f = DateTimeFormatter.ofPattern(pattern, Locale("ar"))
    return runCatching { OffsetDateTime.parse(iso).atZoneSameInstant(aden).format(f) }
        .recoverCatching { LocalDate.parse(iso).atStartOfDay(aden).format(f) }
        .getOrDefault(iso)
}

/** The signed-in user's wallet account number: the session's, else the wallet summary's. */
@Composable
internal fun rememberAccountNo(state: AuthUiState, model: AuthViewModel): String? =
    remember(state.session?.user?.accountNo, state.walletBalance.accountNo) {
        state.session?.user?.accountNo?.takeIf { it.isNotBlank() }
            ?: state.walletBalance.accountNo.takeIf { it.isNotBlank() }
    }

/**
 * Fetches the statement for [from]..[to] with [pin]. On success the pad is released, closed
 * ([onDone]) and the statement handed to [onSucceed]; on failure the pad stays open with the
 * server's message (or a fallback) so the user can retry.
 */
internal suspend fun submitStatement(
    model: AuthViewModel, pin: String, from: LocalDate, to: LocalDate,
    finishLoading: (String?) -> Unit, onDone: () -> Unit, onSucceed: (WalletStatement) -> Unit,
) {
    runCatching { model.authRepository.statement(from.toString(), to.toString(), pin) }
        .onSuccess { finishLoading(null); onDone(); onSucceed(it) }
        .onFailure { e ->
            finishLoading(problem(e, "تعذر إصدار الكشف."))
        }
}
