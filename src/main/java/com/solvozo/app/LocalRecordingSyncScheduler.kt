/*
 * Schedules a background sync of locally saved recordings through WorkManager. The sync runs only
 * while a network is connected and is retried with exponential backoff starting at 30 seconds.
 */
package com.solvozo.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class LocalRecordingSyncScheduler(private val context: Context) {
    fun enqueue() {
        val request = OneTimeWorkRequestBuilder<LocalRecordingSyncWorker>()
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                30,
                TimeUnit.SECONDS,
            )
            .addTag(WORK_NAME)
            .build()
        // Unique naming with APPEND_OR_REPLACE puts a new request behind an unfinished run instead
        // of starting a parallel one. It starts a fresh chain if the previous run failed or was
        // cancelled.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            request,
        )
    }

    companion object {
        const val WORK_NAME = "solvozo-local-recording-sync"
    }
}
