package com.velvinor.hotspot.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel

/**
 * Shown in the splash's place while the start can't reach the server: «إعادة المحاولة» runs the
 * start again (a spinner while it tries), «المساعدة» opens support.
 */
@Composable
fun TemporaryConnectionError(state: AuthUiState, viewModel: AuthViewModel) {
    val context = LocalContext.current
    val brand = AuthViolet
    Column(
        Modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "تعذر الاتصال بالخادم",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            "الخدمة غير متاحة مؤقتاً. تحقق من الإنترنت وحاول مرة أخرى.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Button(
            onClick = viewModel::retryStart,
            modifier = Modifier.fillMaxWidth().height(54.dp),
            colors = ButtonDefaults.buttonColors(containerColor = brand, contentColor = Color.White),
        ) { TemporaryConnectionErrorActionContent(state.isLoading)(this) }
        TextButton(
            onClick = { openSupport(context, viewModel, state.appConfig?.supportPhone) },
        ) { TemporaryConnectionErrorButtonContent(brand)(this) }
    }
}

/** The headset of the support rows, under the name the help button calls it by. */
@Composable
internal fun SupportHeadsetGlyph(color: Color, modifier: Modifier = Modifier) = SupportGlyph(color, modifier)

/**
 * WhatsApp on the network's support number, as the app's other support buttons open it; without a
 * number (the network's config never loaded) the app says so.
 */
private fun openSupport(context: Context, viewModel: AuthViewModel, number: String?) {
    val phone = number?.filter { it.isDigit() }.orEmpty()
    if (phone.isBlank()) {
        viewModel.showError("التواصل عبر واتساب غير متاح حالياً")
        return
    }
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$phone")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
