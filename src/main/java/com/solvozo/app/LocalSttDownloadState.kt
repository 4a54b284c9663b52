/*
 * Snapshot of one model's download progress. Omitting totalBytes calls requirePack, which throws
 * if the default pack is unknown or invalid.
 */
package com.solvozo.app

data class LocalSttDownloadState(
    val modelId: String = LocalSttCatalog.NEMOTRON_560_MS_ID,
    val status: LocalSttDownloadStatus = LocalSttDownloadStatus.NOT_INSTALLED,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = LocalSttCatalog.requirePack(LocalSttCatalog.NEMOTRON_560_MS_ID).downloadSizeBytes,
    val message: String? = null,
)
