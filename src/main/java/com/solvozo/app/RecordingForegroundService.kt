/*
 * Runs microphone capture as a foreground service, with a notification that can reopen the app or
 * stop recording. The companion's start sends an intent with ACTION_START_SERVICE and a title
 * extra through ContextCompat.startForegroundService. onStartCommand asks
 * RecordingForegroundServicePolicy what the action means, then either posts the notification with
 * startForeground or removes it and stops. Every notification uses the same NOTIFICATION_ID, so a
 * later start with a new title replaces the shown notification. The channel is created lazily the
 * first time a notification is built.
 */
package com.solvozo.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that keeps microphone capture alive while a recording is running.
 */
internal class RecordingForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any action other than ACTION_START_SERVICE counts as STOP, including a null intent, so
        // the service never runs in the foreground without a start request.
        if (RecordingForegroundServicePolicy.commandFor(intent?.action) ==
            ForegroundServiceCommand.STOP
        ) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
            return RecordingForegroundServicePolicy.restartMode
        }

        val title = intent?.getStringExtra(EXTRA_TITLE) ?: "SolvoZo is listening"
        val notification = buildNotification(title)
        // The typed startForeground overload declaring microphone use is called only when
        // supportsMicrophoneForegroundServiceType allows it; older versions use the untyped call.
        if (supportsMicrophoneForegroundServiceType(Build.VERSION.SDK_INT)) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            )
        } else {
            // A service started through startForegroundService must call startForeground promptly,
            // so every START path posts the notification.
            startForeground(NOTIFICATION_ID, notification)
        }
        return RecordingForegroundServicePolicy.restartMode
    }

    private fun buildNotification(title: String): Notification {
        ensureChannel()
        val appIntent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE stops receivers from altering these intents, and FLAG_UPDATE_CURRENT
        // refreshes an existing matching PendingIntent instead of creating another.
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val contentIntent =
            PendingIntent.getActivity(
                this,
                1,
                appIntent,
                pendingFlags,
            )
        val stopIntent =
            Intent(this, MainActivity::class.java).apply {
                action = SolvoZoActions.STOP_RECORDING
                // SINGLE_TOP with CLEAR_TOP delivers the stop action to an existing MainActivity
                // instead of stacking a new one.
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        val stopPendingIntent =
            PendingIntent.getActivity(
                this,
                2,
                stopIntent,
                pendingFlags,
            )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_mic_notification)
            .setContentTitle(title)
            .setContentText("Live transcription is active")
            .setContentIntent(contentIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .addAction(R.drawable.ic_mic_notification, "Stop", stopPendingIntent)
            .build()
    }

    private fun ensureChannel() {
        val manager = getSystemService(NotificationManager::class.java)!!
        // An existing channel is left as it is, so its name and importance are set only on first
        // creation.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "SolvoZo recording",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Shows when SolvoZo is actively using the microphone"
            },
        )
    }

    companion object {
        const val ACTION_START_SERVICE = "com.solvozo.app.START_FOREGROUND"
        private const val CHANNEL_ID = "solvozo_recording"
        private const val EXTRA_TITLE = "title"

        private const val NOTIFICATION_ID = 4417

        fun start(context: Context, title: String) {
            val intent =
                Intent(context, RecordingForegroundService::class.java)
                    .setAction(ACTION_START_SERVICE)
                    .putExtra(EXTRA_TITLE, title)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) {
            // Ends the service directly, without going through onStartCommand or the STOP branch.
            context.stopService(Intent(context, RecordingForegroundService::class.java))
        }
    }
}

internal fun supportsMicrophoneForegroundServiceType(sdkInt: Int): Boolean =
    sdkInt >= Build.VERSION_CODES.R
