/*
 * Display data for one party: a name, an optional account number, phone and caption, and a
 * Storefront icon by default.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.ui.graphics.vector.ImageVector

internal data class BankParty(
    val name: String,
    val accountNo: String? = null,
    val phone: String? = null,
    val caption: String? = null,
    val icon: ImageVector = Icons.Rounded.Storefront,
)
