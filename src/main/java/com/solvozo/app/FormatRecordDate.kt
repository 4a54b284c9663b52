package com.solvozo.app

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val recordDateFormatter = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.getDefault())

/**
 * Epoch milliseconds shown in the device's time zone, e.g. "3 Mar 2025, 14:05".
 */
fun formatRecordDate(epochMs: Long): String =
    recordDateFormatter.format(Instant.ofEpochMilli(epochMs).atZone(ZoneId.systemDefault()))

/**
 * Seconds as m:ss, or h:mm:ss from one hour up: 65 gives "1:05", 3725 gives "1:02:05".
 */
fun formatRecordingDuration(seconds: Int): String {
    val total = seconds.coerceAtLeast(0)
    val hours = total / 3600
    val minutes = total % 3600 / 60
    val rest = total % 60
    return if (hours > 0) {
        "%d:%02d:%02d".format(hours, minutes, rest)
    } else {
        "%d:%02d".format(minutes, rest)
    }
}
