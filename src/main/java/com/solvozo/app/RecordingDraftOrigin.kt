/*
 * Tells whether a recovered draft came from an interrupted recording or a failed save.
 */
package com.solvozo.app

enum class RecordingDraftOrigin {
    INTERRUPTED_RECORDING,
    SAVE_FAILED
}
