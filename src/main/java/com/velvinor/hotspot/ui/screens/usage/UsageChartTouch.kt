package com.velvinor.hotspot.ui.screens.usage

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

import com.velvinor.hotspot.usage.UsageBucket

internal suspend fun PointerInputScope.detectUsageChartTouch(
    buckets: List<UsageBucket>,
    touched: MutableState<Int?>,
) {
    // The index is proportional to x / w. For example, x = 150, w = 300 and 12 buckets give 6. The
    // coerce keeps x == w on the last bucket.
    detectTapAt(this) { x, w ->
        if (buckets.isEmpty()) return@detectTapAt
        val i = (x / w * buckets.size).toInt().coerceIn(0, buckets.lastIndex)
        // النقر على العمود المحدد نفسه يلغي التحديد
        touched.value = if (touched.value == i) null else i
    }
}

/** Each tap on [scope]'s area, as its x and the area's width. */
internal suspend fun detectTapAt(scope: PointerInputScope, onTap: (x: Float, w: Float) -> Unit) =
    scope.detectTapGestures { onTap(it.x, scope.size.width.toFloat()) }
