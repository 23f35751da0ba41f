/*
 * Draws a bold label in the brand colour that calls closeFieldLog on the given view model when
 * tapped.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.ui.AuthViewModel

/**
 * The back button of the field log screen; tapping it closes the field log.
 */
class FieldLogBackButton(
    private val viewModel: AuthViewModel,
    private val brand: Color,
) {
    @Composable
    operator fun invoke() {
        // The method reference is remembered per view model, so each recomposition passes the same
        // onClick; only a new view model creates a new one.
        val closeFieldLog = remember(viewModel) { viewModel::closeFieldLog }
        // Padding comes after clickable, so the padded area is also part of the tap target.
        Text(
            "رجوع",
            modifier = Modifier
                .clickable(onClick = closeFieldLog)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            color = brand,
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp,
        )
    }
}
