/*
 * Lists the published app releases and lets the admin toggle a release's mandatory flag, announce
 * a release, or upload a new APK. The release list, error, busy flag and reload counter live in
 * remembered state. An effect keyed on the counter refills the list, so any step that should
 * refresh it increments the counter. Row buttons only store a request in askMandatory or
 * askAnnounce, and a non-null value there opens the matching confirmation dialog. That dialog's
 * buttons receive the same busy, reload and ask states. The upload dialog reports through its
 * callback whether it published, and only then is the list reloaded.
 */
package com.velvinor.hotspot.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velvinor.hotspot.data.model.AppReleaseItem
import com.velvinor.hotspot.ui.AuthViewModel
import com.velvinor.hotspot.ui.components.AppTextField
import kotlinx.coroutines.launch

/**
 * The app's published releases, newest first: each can be made mandatory (older apps must update)
 * or optional again, and announced to every user; «رفع إصدار جديد» publishes an APK with its notes.
 */
@Composable
fun AdminReleasesCard(viewModel: AuthViewModel, brand: Color) {
    val scope = rememberCoroutineScope()
    val repo = viewModel.platformAdminRepository
    val releases = remember { mutableStateOf<List<AppReleaseItem>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Its value keys the loading effect, so each increment fetches the list again.
    val reload = remember { mutableIntStateOf(0) }
    // Holds the release and the mandatory value to apply to it. A non-null pair opens the
    // confirmation dialog.
    val askMandatory = remember { mutableStateOf<Pair<AppReleaseItem, Boolean>?>(null) }
    val askAnnounce = remember { mutableStateOf<AppReleaseItem?>(null) }
    // True while the upload dialog is open. Only the dialog's callback sets it back to false.
    var uploading by remember { mutableStateOf(false) }
    // Runs on first composition and again after every increment of the counter, cancelling any
    // load still running for the earlier value.
    LaunchedEffect(reload.intValue) { loadReleases(repo, releases, error) }

    Spacer(Modifier.height(22.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("إصدارات التطبيق", Modifier.weight(1f), color = brand, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
        TextButton(onClick = { uploading = true }) { Text("رفع إصدار جديد") }
    }
    error.value?.let { AdminBanner(it, MaterialTheme.colorScheme.error) }
    // The empty note is withheld while the error banner is shown.
    if (releases.value.isEmpty() && error.value == null) {
        Text("ما فيه إصدارات منشورة بعد.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
    }
    releases.value.forEach { r -> ReleaseRow(r, busy, askMandatory, askAnnounce) }

    // While busy is true, an outside tap is ignored, so the dialog cannot be dismissed
    // mid-request.
    askMandatory.value?.let { (r, on) ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) askMandatory.value = null },
            title = { AdminReleasesTitle(on, r) },
            text = { AdminReleasesCardOnNote(on, r) },
            confirmButton = { AdminReleasesToggleButton(on, scope, repo, r, viewModel, busy, reload, askMandatory) },
            dismissButton = { AdminReleasesCancelButton(busy, askMandatory) },
        )
    }
    // The same rule applies here: dismissal is blocked while busy.
    askAnnounce.value?.let { r ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) askAnnounce.value = null },
            title = { Text("إشعار الكل بالإصدار ${r.versionName}؟", fontWeight = FontWeight.ExtraBold) },
            text = { AnnounceReleaseNote(r) },
            confirmButton = { AnnounceReleaseButton(scope, repo, r, viewModel, busy, reload, askAnnounce) },
            dismissButton = { AnnounceDismissButton(askAnnounce, busy) },
        )
    }
    if (uploading) {
        // The callback closes the dialog either way, and the list reloads only when it reports
        // true.
        UploadReleaseDialog(viewModel, releases.value) { published ->
            uploading = false
            if (published) reload.intValue++
        }
    }
}

/**
 * One release card: version, mandatory pill, age, notes and two action buttons. The buttons only
 * write to the shared ask states, and both are disabled while any request runs.
 */
@Composable
private fun ReleaseRow(
    r: AppReleaseItem,
    busy: MutableState<Boolean>,
    askMandatory: MutableState<Pair<AppReleaseItem, Boolean>?>,
    askAnnounce: MutableState<AppReleaseItem?>,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("الإصدار ${r.versionName} (${r.versionCode})", Modifier.weight(1f), fontWeight = FontWeight.Bold)
                if (r.mandatory) AdminPill("إجباري", adminBad) else AdminPill("اختياري", AdminOk)
            }
            // adminAgo returns null for a missing or unparsable date, and that hides this line.
            adminAgo(r.publishedAt)?.let { Text("نُشر $it", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
            // Null or blank notes add nothing.
            r.notes?.takeIf { it.isNotBlank() }?.let { Text(it, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp)) }
            Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The pair carries the opposite of the current flag, so a mandatory release asks
                // to become optional and an optional one asks to become mandatory.
                OutlinedButton(onClick = { askMandatory.value = r to !r.mandatory }, enabled = !busy.value) {
                    Text(if (r.mandatory) "إلغاء الإجبار" else "تحديث إجباري")
                }
                OutlinedButton(onClick = { askAnnounce.value = r }, enabled = !busy.value) {
                    // A release with no announcedAt offers a first announcement; otherwise it
                    // offers a repeat.
                    Text(if (r.announcedAt == null) "إشعار المستخدمين" else "إعادة الإشعار")
                }
            }
        }
    }
}

/**
 * Picks an APK, reads its identity and uploads it with the notes typed. A file of another app, or
 * one not newer than every published release, is [blocker]ed before any byte is sent.
 */
@Composable
private fun UploadReleaseDialog(viewModel: AuthViewModel, published: List<AppReleaseItem>, onClose: (Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val apk = remember { mutableStateOf<PickedApk?>(null) }
    val reading = remember { mutableStateOf(false) }
    val progress = remember { mutableStateOf<Float?>(null) }
    val notes = remember { mutableStateOf("") }
    val mandatory = remember { mutableStateOf(false) }
    val announce = remember { mutableStateOf(true) }
    val problem = remember { mutableStateOf<String?>(null) }
    // Reads the chosen file in a coroutine. A null uri (the picker was cancelled) changes nothing.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch {
            // reading disables the pick button until the read finishes, and any earlier problem is
            // cleared before the read starts.
            reading.value = true
            problem.value = null
            readApkFromUri(context, uri)
                .onSuccess { apk.value = it }
                .onFailure { problem.value = it.message ?: "تعذر قراءة الملف." }
            reading.value = false
        }
    }
    val picked = apk.value
    // The package name is checked first, then the version. With published codes 41 and 42, a
    // picked 42 is blocked and 43 passes. With no file picked, blocker is null.
    val blocker = picked?.let { a ->
        when {
            a.packageName != context.packageName -> "الملف لتطبيق آخر (${a.packageName})."
            published.any { it.versionCode >= a.versionCode } -> "الإصدار ${a.versionName} (${a.versionCode}) مش أحدث من آخر إصدار منشور."
            else -> null
        }
    }
    AlertDialog(
        onDismissRequest = { if (progress.value == null) onClose(false) },
        title = { Text("نشر إصدار جديد", fontWeight = FontWeight.ExtraBold) },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        picked?.let { "${it.versionName} (${it.versionCode}) · ${it.size / 1024} KB" } ?: "ما اخترت ملف بعد.",
                        Modifier.weight(1f), fontSize = 13.sp,
                    )
                    OutlinedButton(
                        onClick = { picker.launch(arrayOf("application/vnd.android.package-archive", "application/octet-stream")) },
                        enabled = !reading.value && progress.value == null,
                    ) { UploadButtonLabel(picked) }
                }
                (blocker ?: problem.value)?.let { Text(it, color = adminBad, fontSize = 13.sp) }
                Spacer(Modifier.height(8.dp))
                AppTextField(notes.value, { notes.value = it }, "الجديد في هذا الإصدار (سطر لكل نقطة)", singleLine = false)
                // toggleable on the whole row makes the label tappable too. The checkbox gets a
                // null handler, so the row alone handles the tap.
                Row(Modifier.toggleable(mandatory.value, onValueChange = { mandatory.value = it }), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(mandatory.value, null)
                    Text("تحديث إجباري")
                }
                Row(Modifier.toggleable(announce.value, onValueChange = { announce.value = it }), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(announce.value, null)
                    Text("إشعار كل المستخدمين")
                }
                // The bar appears only while progress holds a value.
                progress.value?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth()) }
            }
        },
        confirmButton = {
            UploadReleaseButtons(picked, blocker, picker, scope, viewModel, onClose, reading, progress, notes, mandatory, announce, problem)
        },
        dismissButton = { UploadReleaseCloseButton(onClose, progress) },
    )
}
