package com.velvinor.hotspot.ui.screens

import androidx.compose.runtime.Composable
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
