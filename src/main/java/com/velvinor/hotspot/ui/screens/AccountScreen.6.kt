package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.ui.AuthUiState
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.AppTextField

// Profile card: shows the saved name and location, and switches to an edit form with location pickers.
@Composable
fun AccountProfileCard(state: AuthUiState, viewModel: AuthViewModel, deepBrand: Color, muted: Color) {
    LaunchedEffect(Unit) { viewModel.loadGovernorates(); viewModel.loadProfile() }
    var editing by remember { mutableStateOf(false) }
    // Keyed on the loaded name, so the field resets to the saved name whenever loadProfile
    // delivers a new value, discarding anything typed before then.
    var name by remember(state.profileFullName) { mutableStateOf(state.profileFullName ?: "") }
    var gov by remember { mutableStateOf<LocationOption?>(null) }
    var district by remember { mutableStateOf<LocationOption?>(null) }
    val govName = gov?.name ?: state.profileGovernorateName
    // The saved district only applies while no new governorate has been picked.
    val districtName = district?.name ?: if (gov != null) null else state.profileDistrictName
    val profileLocation = listOfNotNull(govName?.takeIf { it.isNotBlank() }, districtName?.takeIf { it.isNotBlank() }).joinToString(" - ")
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface, border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)) {
        Column(Modifier.fillMaxWidth().padding(18.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // Both cancelling and opening the editor clear the picked governorate and
                // district, so the saved location shows again instead of an abandoned pick.
                Text(if (editing) "إلغاء" else "تعديل", Modifier.clickable { editing = !editing; gov = null; district = null }, color = MaterialTheme.colorScheme.primary, fontSize = 14.sp)
                Text("بياناتي", color = deepBrand, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            if (!editing) {
                Spacer(Modifier.height(10.dp))
                AccountProfileLine("الاسم", state.profileFullName, muted, deepBrand)
                Spacer(Modifier.height(8.dp))
                AccountProfileLine("المنطقة", profileLocation.takeIf { it.isNotBlank() }, muted, deepBrand)
            } else {
                Spacer(Modifier.height(12.dp))
                // Input is cut to 120 characters.
                AppTextField(name, { name = it.take(120) }, "الاسم")
                Spacer(Modifier.height(10.dp))
                // A new governorate clears the district, because the old district belonged to the
                // previous governorate. It also asks the view model for the new governorate's
                // districts.
                LocationPickerField("المحافظة", govName, state.governorates.isNotEmpty(), "جارٍ التحميل…", options = state.governorates.map { LocationOption(it.id, it.name) }, onSelect = { selected -> gov = selected; district = null; viewModel.selectGovernorate(selected.id, selected.name) })
                Spacer(Modifier.height(10.dp))
                // The district picker stays disabled until a governorate is picked here and its
                // districts have loaded.
                val districtEnabled = state.districts.isNotEmpty() && gov != null
                val districtPlaceholder = if (gov == null) "اختر المحافظة أولاً" else "جارٍ التحميل…"
                LocationPickerField("المدينة / المديرية", districtName, districtEnabled, districtPlaceholder, options = state.districts.map { LocationOption(it.id, it.name) }, onSelect = { district = it })
                Spacer(Modifier.height(14.dp))
                // Unpicked fields pass null ids. The editor closes right away without waiting for
                // the save result.
                Button(onClick = { viewModel.saveProfile(name.trim(), gov?.id, district?.id); editing = false }, Modifier.fillMaxWidth(), enabled = !state.isLoading) { Text("حفظ") }
            }
        }
    }
}
