/*
 * Acts as the app-facing entry point for the on-device speech model: it reports state, checks
 * whether the device qualifies, and schedules, cancels or deletes downloads. Each call resolves
 * its pack through LocalSttCatalog and delegates file work to LocalSttModelFiles. Changes to
 * stored state run inside LocalSttOperationCoordinator gate blocks. begin yields a generation
 * number that is handed to the download worker with the model id. cancelDownload and deleteModel
 * use invalidate before they cancel the unique work.
 */
package com.solvozo.app

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.StatFs
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.util.concurrent.TimeUnit

class LocalSttModelManager(context: Context) {
    private val appContext = context.applicationContext
    private val workManager = WorkManager.getInstance(appContext)

    /**
     * The stored record alone may be stale, so the policy reconciles it with whether the files on
     * disk currently pass the install check.
     */
    fun currentState(modelId: String = LocalSttCatalog.NEMOTRON_560_MS_ID): LocalSttDownloadState {
        val pack = LocalSttCatalog.requirePack(modelId)
        return LocalSttDownloadStatePolicy.reconcile(
            stored = LocalSttDownloadStateStore(appContext).load(pack),
            isInstalled = LocalSttModelFiles.isInstalled(appContext, pack),
        )
    }

    /**
     * Collects the device's supported ABIs, total RAM, free space on the volume holding the
     * no-backup directory, and bytes already staged, and lets LocalSttDevicePolicy decide.
     */
    fun eligibility(modelId: String = LocalSttCatalog.NEMOTRON_560_MS_ID): LocalSttEligibility {
        val pack = LocalSttCatalog.requirePack(modelId)
        val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memory = ActivityManager.MemoryInfo().also(activityManager::getMemoryInfo)
        val availableStorage = StatFs(appContext.noBackupFilesDir.absolutePath).availableBytes
        return LocalSttDevicePolicy.evaluate(
            pack = pack,
            supportedAbis = Build.SUPPORTED_ABIS.toList(),
            totalRamBytes = memory.totalMem,
            availableStorageBytes = availableStorage,
            alreadyDownloadedBytes = LocalSttModelFiles.downloadedBytes(appContext, pack),
        )
    }

    fun requestDownload(
        modelId: String = LocalSttCatalog.NEMOTRON_560_MS_ID,
    ): LocalSttEligibility {
        val pack = LocalSttCatalog.requirePack(modelId)
        val eligibility = eligibility(modelId)
        // An ineligible device gets its result back with no state saved and no work scheduled.
        if (eligibility != LocalSttEligibility.Eligible) return eligibility

        val stateStore = LocalSttDownloadStateStore(appContext)
        // The QUEUED state is saved inside the gate, and the generation it returns travels to the
        // worker in its input data.
        val generation = LocalSttOperationCoordinator.gate(appContext, pack).begin {
            stateStore.save(
                LocalSttDownloadState(
                    modelId = modelId,
                    status = LocalSttDownloadStatus.QUEUED,
                    downloadedBytes = LocalSttModelFiles.downloadedBytes(appContext, pack),
                    totalBytes = pack.downloadSizeBytes,
                    message = "Waiting for a network connection",
                ),
            )
        }
        // The work waits for any connected network and retries with exponential backoff starting
        // at 30 seconds.
        val request = OneTimeWorkRequest.Builder(LocalSttModelDownloadWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInputData(
                Data.Builder()
                    .putString(LocalSttModelDownloadWorker.KEY_MODEL_ID, modelId)
                    .putLong(LocalSttModelDownloadWorker.KEY_GENERATION, generation)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag(TAG_MODEL_DOWNLOAD)
            .build()

        // REPLACE drops any earlier request under the same name, so repeated calls leave one
        // download per model.
        workManager.enqueueUniqueWork(
            uniqueWorkName(modelId),
            ExistingWorkPolicy.REPLACE,
            request,
        )
        return eligibility
    }

    /**
     * The state becomes NOT_INSTALLED but keeps the staged byte count. Staging files are not
     * deleted here.
     */
    fun cancelDownload(modelId: String = LocalSttCatalog.NEMOTRON_560_MS_ID) {
        val pack = LocalSttCatalog.requirePack(modelId)
        LocalSttOperationCoordinator.gate(appContext, pack).invalidate {
            LocalSttDownloadStateStore(appContext).save(
                LocalSttDownloadState(
                    modelId = modelId,
                    status = LocalSttDownloadStatus.NOT_INSTALLED,
                    downloadedBytes = LocalSttModelFiles.downloadedBytes(appContext, pack),
                    totalBytes = pack.downloadSizeBytes,
                    message = "Download paused. Resume when ready.",
                ),
            )
        }
        workManager.cancelUniqueWork(uniqueWorkName(modelId))
    }

    /**
     * Removes both the installed and the staged files, then resets the stored state to the
     * defaults for this model id.
     */
    fun deleteModel(modelId: String = LocalSttCatalog.NEMOTRON_560_MS_ID) {
        val pack = LocalSttCatalog.requirePack(modelId)
        LocalSttOperationCoordinator.gate(appContext, pack).invalidate {
            LocalSttModelFiles.modelDirectory(appContext, pack).deleteRecursively()
            LocalSttModelFiles.stagingDirectory(appContext, pack).deleteRecursively()
            LocalSttDownloadStateStore(appContext).save(LocalSttDownloadState(modelId))
        }
        workManager.cancelUniqueWork(uniqueWorkName(modelId))
    }

    fun modelDirectory(modelId: String = LocalSttCatalog.NEMOTRON_560_MS_ID): File? {
        val pack = LocalSttCatalog.requirePack(modelId)
        val directory = LocalSttModelFiles.modelDirectory(appContext, pack)
        // Returns null unless the installed files pass isInstalled.
        return directory.takeIf { LocalSttModelFiles.isInstalled(appContext, pack) }
    }

    companion object {
        const val TAG_MODEL_DOWNLOAD = "solvozo-local-stt-download"

        /**
         * The name is derived from the model id, so each model has its own unique work slot.
         */
        fun uniqueWorkName(modelId: String): String = "local-stt-model-$modelId"
    }
}
