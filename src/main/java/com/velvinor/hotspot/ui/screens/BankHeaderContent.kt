/*
 * Shows the signed-in user's name in large, bold white text above an account chip for accountNo,
 * with fixed spacing between them, inside the caller's Column.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.AuthUiState

@Composable
fun ColumnScope.BankHeaderContent(state: AuthUiState, accountNo: String) {
    Spacer(Modifier.height(12.dp))
    // If the session or its user is null, orEmpty leaves the name line blank instead of failing.
    Text(state.session?.user?.fullName.orEmpty(), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
    Spacer(Modifier.height(8.dp))
    AccountChip(accountNo)
}
