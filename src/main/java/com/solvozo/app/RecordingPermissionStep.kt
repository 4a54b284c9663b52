/*
 * The three outcomes returned by RecordingPermissionPolicy.nextStep.
 */
package com.solvozo.app

internal enum class RecordingPermissionStep {
    REQUEST_MICROPHONE,
    REQUEST_NOTIFICATIONS,
    START_RECORDING,
}
