/*
 * Reconciles a stored download state with whether the files are really installed. Installed files
 * force READY at full size, and a READY record without files is demoted to FAILED. Every other
 * state passes through unchanged.
 */
package com.solvozo.app

object LocalSttDownloadStatePolicy {
    fun reconcile(
        stored: LocalSttDownloadState,
        isInstalled: Boolean,
    ): LocalSttDownloadState = when {
        isInstalled -> stored.copy(
            status = LocalSttDownloadStatus.READY,
            downloadedBytes = stored.totalBytes,
            message = "Available offline",
        )
        stored.status == LocalSttDownloadStatus.READY -> stored.copy(
            status = LocalSttDownloadStatus.FAILED,
            message = "Repair the offline model before recording",
        )
        else -> stored
    }
}
