/*
 * Download lifecycle states, stored by name. Renamed constants load back as NOT_INSTALLED.
 */
package com.solvozo.app

enum class LocalSttDownloadStatus {
    NOT_INSTALLED,
    QUEUED,
    DOWNLOADING,
    READY,
    FAILED,
}
