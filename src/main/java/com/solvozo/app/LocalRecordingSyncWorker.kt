/*
 * Uploads the signed-in user's pending outbox recordings one by one as a background job. It loads
 * the session and filters the outbox through LocalRecordingSyncPolicy. It then sends each record
 * through AuthSessionCoordinator, whose callbacks refresh an expired session and save it back to
 * SecureAuthStore. Uploaded records are removed and permanently rejected ones are marked blocked
 * before moving on. Any other error ends the run with a retry.
 */
package com.solvozo.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

class LocalRecordingSyncWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
) : CoroutineWorker(appContext, workerParameters) {
    override suspend fun doWork(): Result {
        val authStore = SecureAuthStore(applicationContext)
        // Without a stored session nothing can be sent, so the job reports success rather than
        // retrying.
        val session = authStore.loadSession() ?: return Result.success()
        val outbox = LocalRecordingOutbox(applicationContext)
        val pending = LocalRecordingSyncPolicy.eligibleRecords(outbox.allForUser(session.userId))
        if (pending.isEmpty()) {
            return Result.success()
        }

        val client = BackendClient()
        val coordinator = AuthSessionCoordinator(
            loadSession = { authStore.loadSession() },
            saveSession = { authStore.saveSession(it) },
            refreshSession = { current ->
                client.refreshSession(authStore.loadSettings().baseUrl, current)
            },
        )

        return try {
            for (record in pending) {
                // Stop once the signed-in user no longer owns the queued recordings.
                if (authStore.loadSession()?.userId != record.userId) {
                    return Result.success()
                }

                try {
                    coordinator.authenticatedRequest(record.userId) { accessToken ->
                        client.syncPendingRecording(
                            baseUrl = authStore.loadSettings().baseUrl,
                            token = accessToken,
                            record = record,
                        )
                    }
                    // The record is removed only after the request returns, so a failed upload
                    // stays queued for the next run.
                    outbox.remove(record.localId)
                } catch (exception: BackendRequestException) {
                    if (!LocalRecordingSyncPolicy.isPermanentClientRejection(
                            statusCode = exception.statusCode,
                            message = exception.message ?: "",
                        )
                    ) {
                        // A transient error aborts the loop, and the outer catch turns it into a
                        // retry, leaving this record and later ones in the outbox.
                        throw exception
                    }
                    outbox.markSyncBlocked(
                        localId = record.localId,
                        reason = "could not sync (HTTP ${exception.statusCode})",
                    )
                }
            }
            Result.success()
        } catch (exception: BackendRequestException) {
            if (LocalRecordingSyncPolicy.isPermanentClientRejection(
                    statusCode = exception.statusCode,
                    message = exception.message ?: "",
                )
            ) {
                Result.failure()
            } else {
                Result.retry()
            }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so WorkManager can stop the worker, instead of the
            // catch-all below turning it into a retry.
            throw exception
        } catch (_: Throwable) {
            Result.retry()
        }
    }
}
