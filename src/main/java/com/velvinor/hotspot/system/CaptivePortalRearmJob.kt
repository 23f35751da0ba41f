/*
 * Runs CaptivePortalWatcher.register once, three to ten minutes after schedule() is called; the
 * job is not persisted across reboots, and onStartJob does all its work synchronously.
 */
package com.velvinor.hotspot.system

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context

/**
 * One-shot job that re-registers [CaptivePortalWatcher] a few minutes after a network event.
 * Scheduling is best-effort.
 */
class CaptivePortalRearmJob : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        CaptivePortalWatcher.register(applicationContext)
        // Returning false marks the work as already done, so jobFinished is never needed.
        return false
    }
    override fun onStopJob(params: JobParameters?) = false

    companion object {
        private const val JOB_ID = 7302

        fun schedule(context: Context) {
            val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
            val job = JobInfo.Builder(JOB_ID, ComponentName(context, CaptivePortalRearmJob::class.java))
                .setMinimumLatency(3 * 60_000L)
                .setOverrideDeadline(10 * 60_000L)
                .setPersisted(false)
                .build()
            // Reusing JOB_ID replaces any pending run; any exception from schedule is discarded.
            runCatching { scheduler.schedule(job) }
        }
    }
}
