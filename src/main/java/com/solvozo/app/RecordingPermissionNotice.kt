package com.solvozo.app

/**
 * Why a recording could not get a permission it asked for; the Capture screen shows it with a way
 * to dismiss it or open the app's system settings.
 */
data class RecordingPermissionNotice(
    val title: String,
    val message: String,
)
