/*
 * Chooses the download button text, offering to resume once any model bytes have been downloaded.
 */
package com.solvozo.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun DownloadButtonLabel(downloadState: LocalSttDownloadState) {
    Text(if (downloadState.downloadedBytes > 0) "Resume secure download" else "Download offline model")
}
