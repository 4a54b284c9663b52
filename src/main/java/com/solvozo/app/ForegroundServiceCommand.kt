/*
 * Names the two commands, start and stop, for a foreground service.
 */
package com.solvozo.app

internal enum class ForegroundServiceCommand {
    START,
    STOP
}
