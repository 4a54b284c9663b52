package com.solvozo.app

/**
 * What the route policy needs to know about the on-device model; QUEUED downloads count as
 * DOWNLOADING.
 */
enum class LocalSttReadiness {
    READY,
    DOWNLOADING,
    FAILED,
    NOT_INSTALLED,
}
