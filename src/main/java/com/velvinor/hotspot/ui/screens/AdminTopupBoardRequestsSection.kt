/*
 * Shows an admin board of top-up requests: a search field, a scrollable row of filter chips with
 * counts, then the request cards and a load-more button. The filter and query start from
 * BoardMemory and are written back to it. A LaunchedEffect keyed on both reloads the first page
 * whenever either changes, waiting 450 ms first when the query is not blank. Every load goes
 * through loadRequests, which is given the MutableState holders for loading, error, query, filter,
 * nextBefore, requests and counts. The load-more button calls it with append = true from a
 * coroutine scope tied to this composable.
 */
package com.velvinor.hotspot.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.AdminTopupRequest
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.SkeletonBlock
import com.velvinor.hotspot.ui.components.keepVisibleWhenTyping
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
internal fun RequestsSection(
    viewModel: AuthViewModel,
    brand: Color,
    text: Color,
    muted: Color,
) {
    val scope = rememberCoroutineScope()
    // The holders are kept alongside the delegated values because loadRequests takes the
    // MutableState objects themselves, not their current values.
    val filterState = remember { mutableStateOf(BoardMemory.filter) }
    var filter by filterState
    val queryState = remember { mutableStateOf(BoardMemory.query) }
    var query by queryState
    val requestsState = remember { mutableStateOf<List<AdminTopupRequest>>(emptyList()) }
    val requests by requestsState
    val countsState = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val counts by countsState
    val nextBeforeState = remember { mutableStateOf<String?>(null) }
    val nextBefore by nextBeforeState
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState

    // إعادة تحميل القائمة عند تغيّر الفلتر أو البحث.
    LaunchedEffect(filter, query) {
        // تذكّر الفلتر/البحث بين فتحات التبويب.
        BoardMemory.filter = filter
        BoardMemory.query = query
        // Each keystroke changes query, and that cancels the running effect along with its delay.
        // So a search is sent only after 450 ms without typing. A blank query, such as one cleared
        // by a chip click, reloads at once.
        if (query.isNotBlank()) {
            // نُمهل قليلاً أثناء الكتابة قبل إرسال البحث.
            delay(450)
        }
        // append = false asks for a fresh first page for the current filter and query.
        loadRequests(viewModel, loadingState, errorState, queryState, filterState,
            nextBeforeState, requestsState, countsState, append = false)
    }

    OutlinedTextField(
        value = query,
        onValueChange = { query = it.take(60) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = "بحث") },
        placeholder = { Text("بحث: shared_uid · رقم العملية") },
        modifier = Modifier.keepVisibleWhenTyping().fillMaxWidth(),
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
    )
    Spacer(Modifier.height(10.dp))
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Missing keys count as 0. The "waiting" chip adds two statuses: pending 3 and
        // under_review 2 shows 5. The "" chip sums every count.
        FILTERS.forEach { item ->
            val n = when (item.key) {
                "waiting" -> (counts["pending"] ?: 0) + (counts["under_review"] ?: 0)
                "" -> counts.values.sum()
                else -> counts[item.key] ?: 0
            }
            // While a search is active, only the "" chip looks selected, whatever filter holds.
            val selected = if (query.isBlank()) filter == item.key else item.key == ""
            Surface(
                // كبسولة كاملة الدائرية.
                shape = RoundedCornerShape(999.dp),
                color = if (selected) brand else MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, if (selected) brand else MaterialTheme.colorScheme.outline),
            ) {
                Text(
                    "${item.label} ($n)",
                    color = if (selected) Color(0xFFFFFFFF) else muted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .clickable {
                            // Clearing the query here means the chosen filter alone drives the
                            // reload the effect starts.
                            filter = item.key
                            query = ""
                        }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
        }
    }
    Spacer(Modifier.height(12.dp))

    // Skeletons appear only when loading with nothing to show yet. When a load-more runs, the
    // current cards stay visible. The return also skips the error, empty message and list below.
    if (loading && requests.isEmpty()) {
        repeat(3) { SkeletonBlock(Modifier.fillMaxWidth(), height = 82); Spacer(Modifier.height(10.dp)) }
        return
    }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }

    // The empty message is withheld when an error is shown, so the two never appear together.
    if (requests.isEmpty() && error == null) {
        Text(
            if (query.isBlank()) "لا توجد طلبات هنا." else "لا توجد نتائج لـ \"$query\".",
            color = muted, fontSize = 14.sp,
            modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp),
        )
    }
    requests.forEach { r ->
        val onDecide = remember(viewModel, r) { { viewModel.selectTopupRequest(r) } }
        RequestCard(r, brand, text, muted, onDecide)
        Spacer(Modifier.height(10.dp))
    }
    // The button stays visible while nextBefore is non-null. It is disabled during any load, so a
    // second tap cannot start another append in parallel.
    if (nextBefore != null) {
        OutlinedButton(
            onClick = {
                scope.launch {
                    loadRequests(viewModel, loadingState, errorState, queryState, filterState,
                        nextBeforeState, requestsState, countsState, append = true)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading,
        ) { Text(if (loading) "جاري التحميل..." else "عرض المزيد") }
    }
}
