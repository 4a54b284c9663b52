/*
 * Chooses the next permission step: microphone first, then one notification request on Android 13
 * and above, otherwise recording starts.
 */
package com.solvozo.app

import android.os.Build

/** Microphone is essential; notification permission is useful but must never block capture. */
internal object RecordingPermissionPolicy {
    fun nextStep(
        sdkInt: Int,
        hasMicrophone: Boolean,
        hasNotifications: Boolean,
        notificationRequestAttempted: Boolean = false,
    ): RecordingPermissionStep =
        when {
            !hasMicrophone -> RecordingPermissionStep.REQUEST_MICROPHONE
            // For example, with SDK 33, microphone granted and notifications denied, the first
            // call returns REQUEST_NOTIFICATIONS and calls after an attempt return
            // START_RECORDING.
            sdkInt >= Build.VERSION_CODES.TIRAMISU &&
                !hasNotifications &&
                !notificationRequestAttempted -> RecordingPermissionStep.REQUEST_NOTIFICATIONS
            else -> RecordingPermissionStep.START_RECORDING
        }

    /**
     * Returns true whether or not the permission was granted.
     */
    fun continueAfterNotificationResult(granted: Boolean): Boolean = true
}
