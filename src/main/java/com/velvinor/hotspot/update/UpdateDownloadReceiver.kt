package com.velvinor.hotspot.update

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Listens for download completion and, if it is our pending update download and it
 * succeeded, hands it to [AppUpdater].
 */
class UpdateDownloadReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return

        val downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
        val pendingId = context.getSharedPreferences("velvinor_updates", Context.MODE_PRIVATE)
            .getLong("download_id", -2L)
        // The missing-extra default (-1) and the missing-preference default (-2) differ, so two
        // absent values can never match each other.
        if (downloadId < 0 || downloadId != pendingId) return // not ours

        // goAsync keeps the broadcast alive past onReceive; finish in the finally block releases
        // it even if the query throws.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val dm = context.getSystemService(DownloadManager::class.java)
                // A missing DownloadManager, a null cursor or an empty cursor counts as failure.
                val succeeded = dm?.query(DownloadManager.Query().setFilterById(downloadId))?.use { cur ->
                    cur.moveToFirst() &&
                        cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) ==
                        DownloadManager.STATUS_SUCCESSFUL
                } ?: false
                if (succeeded) AppUpdater.finish(context.applicationContext)
            } finally {
                pendingResult.finish()
            }
        }
    }
}
