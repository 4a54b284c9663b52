/*
 * Downloads one local speech-to-text model pack as a WorkManager coroutine worker, running as a
 * data-sync foreground service while it works. It writes each artifact into a private staging
 * directory, then verifies that staging and activates it. The input data names the pack and a
 * generation number. Every state save and the final activation go through the coordinator's gate,
 * so a run whose generation has been superseded changes nothing. Download progress goes from the
 * downloader callback to the state store, to WorkManager progress data and to the notification.
 */
package com.solvozo.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.StatFs
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LocalSttModelDownloadWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
) : CoroutineWorker(appContext, workerParameters) {

    /**
     * All work runs on the IO dispatcher because file checks, StatFs and downloads block.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // A missing or unknown model id fails at once and saves no state, because there is no pack
        // to record it against.
        val pack = inputData.getString(KEY_MODEL_ID)
            ?.let(LocalSttCatalog::findPack)
            ?: return@withContext Result.failure()
        // Long.MIN_VALUE marks an absent generation. Such a run, like a superseded one, ends in
        // success so WorkManager does not retry it.
        val generation = inputData.getLong(KEY_GENERATION, Long.MIN_VALUE)
        val store = LocalSttDownloadStateStore(applicationContext)
        val gate = LocalSttOperationCoordinator.gate(applicationContext, pack)
        if (generation == Long.MIN_VALUE || !gate.isCurrent(generation)) return@withContext Result.success()
        // Goes to the foreground at 0% before any disk or network work starts.
        setForeground(createForegroundInfo(0L, pack.downloadSizeBytes))
        try {
            if (LocalSttModelFiles.isInstalled(applicationContext, pack)) {
                gate.runIfCurrent(generation) { store.save(readyState(pack)) }
                return@withContext Result.success()
            }
            val staging = LocalSttModelFiles.stagingDirectory(applicationContext, pack)
            // mkdirs returns false when the directory already exists, so isDirectory tells that
            // case apart from a real failure.
            if (!staging.mkdirs() && !staging.isDirectory) {
                throw IllegalStateException("Could not create private model storage")
            }
            val alreadyDownloaded = LocalSttModelFiles.downloadedBytes(applicationContext, pack)
            val availableBytes = StatFs(applicationContext.noBackupFilesDir.absolutePath).availableBytes
            // The free-space requirement takes into account the bytes already on disk. A shortfall
            // is a failure, not a retry.
            if (availableBytes < LocalSttDevicePolicy.requiredFreeBytes(pack, alreadyDownloaded)) {
                gate.runIfCurrent(generation) {
                    store.save(failedState(pack, alreadyDownloaded, "Not enough free storage"))
                }
                return@withContext Result.failure()
            }

            // Sums the artifacts already verified so that a resumed run starts its progress from
            // them. With artifacts of 300 and 200 bytes where only the first verifies, baseBytes
            // is 300.
            var baseBytes = 0L
            for (artifact in pack.artifacts) {
                val file = File(staging, artifact.fileName)
                if (LocalSttFileVerifier.verify(file, artifact)) {
                    baseBytes += file.length()
                }
            }
            gate.runIfCurrent(generation) {
                store.save(downloadingState(pack, baseBytes, "Downloading ${pack.displayName}"))
            }
            var lastNotificationPercent = -1
            for (artifact in pack.artifacts) {
                // Checked before each artifact. Stopping returns success and leaves the partial
                // files for a later run to resume.
                if (isStopped || !gate.isCurrent(generation)) return@withContext Result.success()
                val file = File(staging, artifact.fileName)
                if (LocalSttFileVerifier.verify(file, artifact)) continue
                // Gives this artifact's progress callbacks a fixed offset.
                val previousBytes = baseBytes
                ResumableArtifactDownloader.download(
                    artifact = artifact,
                    destination = file,
                    shouldStop = { isStopped || !gate.isCurrent(generation) },
                    onProgress = { artifactBytes ->
                        val downloaded = (previousBytes + artifactBytes)
                            .coerceAtMost(pack.downloadSizeBytes)
                        if (gate.runIfCurrent(generation) {
                                store.save(downloadingState(pack, downloaded, "Downloading ${artifact.fileName}"))
                            }) {
                            setProgressAsync(
                                workDataOf(
                                    KEY_DOWNLOADED_BYTES to downloaded,
                                    KEY_TOTAL_BYTES to pack.downloadSizeBytes,
                                ),
                            )
                            // Only refresh the notification when the whole percentage changes.
                            val percent = (downloaded * 100 / pack.downloadSizeBytes).toInt()
                            if (percent != lastNotificationPercent) {
                                lastNotificationPercent = percent
                                setForegroundAsync(createForegroundInfo(downloaded, pack.downloadSizeBytes))
                            }
                        }
                    },
                )
                // Adds the artifact's declared size, not the length of the file on disk.
                baseBytes += artifact.sizeBytes
                setForeground(createForegroundInfo(baseBytes, pack.downloadSizeBytes))
            }
            // Preparation runs outside the gate. Only activation and the ready state depend on the
            // generation still being current, so a stale run never swaps in its files.
            LocalSttModelFiles.prepareVerifiedStaging(applicationContext, pack)
            gate.runIfCurrent(generation) {
                LocalSttModelFiles.activatePreparedStaging(applicationContext, pack)
                store.save(readyState(pack))
            }
            Result.success()
        } catch (error: LocalSttIntegrityException) {
            gate.runIfCurrent(generation) {
                store.save(
                    failedState(
                        pack,
                        LocalSttModelFiles.downloadedBytes(applicationContext, pack),
                        error.message,
                    ),
                )
            }
            Result.failure()
        } catch (error: IOException) {
            gate.runIfCurrent(generation) {
                store.save(
                    failedState(
                        pack,
                        LocalSttModelFiles.downloadedBytes(applicationContext, pack),
                        error.message,
                    ),
                )
            }
            Result.retry()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            gate.runIfCurrent(generation) {
                store.save(
                    failedState(
                        pack,
                        LocalSttModelFiles.downloadedBytes(applicationContext, pack),
                        error.message,
                    ),
                )
            }
            Result.failure()
        }
    }

    /**
     * Creates the low-importance channel on every call before building the notification.
     * Re-creating a channel that already exists has no effect.
     */
    private fun createForegroundInfo(downloadedBytes: Long, totalBytes: Long): ForegroundInfo {
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Local speech model",
            NotificationManager.IMPORTANCE_LOW,
        )
        manager.createNotificationChannel(channel)
        // Guards against a zero total. For example, 250 of 1000 bytes gives 25.
        val percent = if (totalBytes <= 0L) 0 else (downloadedBytes * 100 / totalBytes).toInt()
        val notification = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_mic_notification)
            .setContentTitle("Preparing offline transcription")
            .setContentText("$percent% · safe to leave SolvoZo")
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setProgress(100, percent, false)
            .build()
        return ForegroundInfo(
            NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
        )
    }

    /**
     * The ready state reports the full pack size as downloaded.
     */
    private fun readyState(pack: LocalSttModelPack) = LocalSttDownloadState(
        modelId = pack.id,
        status = LocalSttDownloadStatus.READY,
        downloadedBytes = pack.downloadSizeBytes,
        totalBytes = pack.downloadSizeBytes,
        message = "Available offline",
    )

    private fun downloadingState(
        pack: LocalSttModelPack,
        downloadedBytes: Long,
        message: String,
    ) = LocalSttDownloadState(
        modelId = pack.id,
        status = LocalSttDownloadStatus.DOWNLOADING,
        downloadedBytes = downloadedBytes,
        totalBytes = pack.downloadSizeBytes,
        message = message,
    )

    /**
     * Falls back to a generic message when the error has none.
     */
    private fun failedState(
        pack: LocalSttModelPack,
        downloadedBytes: Long,
        message: String?,
    ) = LocalSttDownloadState(
        modelId = pack.id,
        status = LocalSttDownloadStatus.FAILED,
        downloadedBytes = downloadedBytes,
        totalBytes = pack.downloadSizeBytes,
        message = message ?: "Model download failed",
    )

    companion object {
        // These keys are the worker's input and progress data contract.
        const val KEY_MODEL_ID = "model_id"
        const val KEY_GENERATION = "generation"
        const val KEY_DOWNLOADED_BYTES = "downloaded_bytes"
        const val KEY_TOTAL_BYTES = "total_bytes"
        private const val CHANNEL_ID = "solvozo_local_stt_download"
        // A fixed id means each update replaces the same notification instead of adding a new one.
        private const val NOTIFICATION_ID = 3402
    }
}
