package com.solvozo.app

import android.app.Service

internal object RecordingForegroundServicePolicy {
    /**
     * Unknown or null actions fall through to STOP, so capture starts only on an explicit start
     * request.
     */
    fun commandFor(action: String?): ForegroundServiceCommand = when (action) {
        RecordingForegroundService.ACTION_START_SERVICE -> ForegroundServiceCommand.START
        else -> ForegroundServiceCommand.STOP
    }

    /**
     * Not sticky: the system does not recreate the service after it has been killed.
     */
    val restartMode: Int = Service.START_NOT_STICKY
}
