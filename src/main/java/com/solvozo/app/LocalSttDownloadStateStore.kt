/*
 * Persists each model's download state and an operation generation counter in private shared
 * preferences, using keys prefixed with the pack id.
 */
package com.solvozo.app

import android.content.Context

class LocalSttDownloadStateStore(context: Context) {
    private val preferences = context.getSharedPreferences("solvozo_local_stt", Context.MODE_PRIVATE)

    /**
     * A missing or unknown status string makes valueOf throw, and runCatching turns that into
     * NOT_INSTALLED. totalBytes comes from the pack rather than from storage.
     */
    fun load(pack: LocalSttModelPack): LocalSttDownloadState = LocalSttDownloadState(
        modelId = pack.id,
        status = runCatching {
            LocalSttDownloadStatus.valueOf(
                preferences.getString("${pack.id}.status", null).orEmpty(),
            )
        }.getOrDefault(LocalSttDownloadStatus.NOT_INSTALLED),
        downloadedBytes = preferences.getLong("${pack.id}.downloaded", 0L),
        totalBytes = pack.downloadSizeBytes,
        message = preferences.getString("${pack.id}.message", null),
    )

    /**
     * apply() writes asynchronously and reports no failure. A null message removes its key.
     */
    fun save(state: LocalSttDownloadState) {
        preferences.edit()
            .putString("${state.modelId}.status", state.status.name)
            .putLong("${state.modelId}.downloaded", state.downloadedBytes)
            .putString("${state.modelId}.message", state.message)
            .apply()
    }

    /**
     * Returns 0 when no generation has been saved for this pack.
     */
    fun loadGeneration(pack: LocalSttModelPack): Long =
        preferences.getLong("${pack.id}.generation", 0L)

    /**
     * commit() writes synchronously, and a false result throws IllegalStateException.
     */
    fun saveGeneration(pack: LocalSttModelPack, generation: Long) {
        check(
            preferences.edit()
                .putLong("${pack.id}.generation", generation)
                .commit(),
        ) { "Could not persist local model operation generation" }
    }
}
