/*
 * Renders one row per device key, with a thin divider between rows, showing a status tile, the
 * device name, an approval status line and optional action links. Approving runs
 * approvePaymentDevice in the caller's scope and passes the reload counter through to it. Deleting
 * only stores the item in removing, so the actual removal happens elsewhere. Which links appear
 * depends on three things: whether the row is this phone's key, whether this phone is active, and
 * whether another active key exists.
 */
package com.velvinor.hotspot.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.velvinor.hotspot.data.model.DeviceKeyItem
import com.velvinor.hotspot.data.model.DeviceKeysResult
import com.velvinor.hotspot.ui.AuthViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun PaymentDevicesKeysContent(
    data: DeviceKeysResult, mine: String?, meActive: Boolean,
    hasActiveOther: Boolean, scope: CoroutineScope, viewModel: AuthViewModel,
    muted: Color, reload: MutableIntState,
    removing: MutableState<DeviceKeyItem?>,
) {
    // The divider is drawn only before rows after the first, so a single key gets no divider and
    // an empty key list renders nothing.
    data.keys.forEachIndexed { index, item ->
        if (index > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outline.copy(0.3f)))
        // A row is this phone's when its keyId equals mine; a null mine matches no row unless that
        // row's keyId is also null.
        val isMine = item.keyId == mine
        Row(
            Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tile is green only for the exact status "active"; any other status, including
            // null, shows gray.
            RowTile(
                Icons.Rounded.PhoneAndroid,
                if (item.status == "active") TileGreen else TileGray,
            )
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    (item.deviceName ?: "جوال أندرويد") + if (isMine) " (هذا الجوال)" else "",
                    fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(
                    if (item.status == "active") "معتمد" else "ينتظر الاعتماد — يُفتح تلقائياً بعد 24 ساعة",
                    color = muted, fontSize = 13.sp,
                )
            }
            // Approve shows only for a non-active key on another device, and only while this phone
            // is itself active; for example, a pending key with meActive true and isMine false
            // shows it.
            if (item.status != "active" && meActive && !isMine)
                Text("اعتماد", color = TileGreen, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable {
                        // The launch runs in the caller's scope rather than a composition-bound
                        // one.
                        scope.launch { approvePaymentDevice(viewModel, item, reload) }
                    }.padding(horizontal = 10.dp, vertical = 8.dp))
            // Delete never shows on this phone's own row; other rows need this phone or another
            // key to be active, so meActive false with hasActiveOther true still allows it.
            if (!isMine && (meActive || hasActiveOther))
                Text("حذف", color = TileRed, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold,
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).clickable { removing.value = item }
                        .padding(horizontal = 10.dp, vertical = 8.dp))
        }
    }
}
