/*
 * Hosts the Compose UI and makes every recording start pass the runtime permission checks first.
 * onCreate takes the session manager and auth store from the application container, handles the
 * launching intent, and renders SolvoZoApp with its callbacks. A start request is parked in
 * pendingRecordingAction. continueRecordingPermissionFlow then asks RecordingPermissionPolicy for
 * the next step, going through the microphone and notification launchers until the parked action
 * runs once. Launch and new intents can stop recording, set a shortcut launch action, or pass a
 * callback URI to the manager.
 */
package com.solvozo.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.solvozo.app.ui.theme.SolvoZoSystemBars
import com.solvozo.app.ui.theme.SolvoZoTheme

/**
 * Held as a plain string; hasNotificationPermission only checks it on API 33 and above.
 */
private const val POST_NOTIFICATIONS_PERMISSION = "android.permission.POST_NOTIFICATIONS"

class MainActivity : ComponentActivity() {
    private lateinit var manager: FieldSessionManager
    private lateinit var authStore: SecureAuthStore
    private var launchAction by mutableStateOf(AppLaunchAction.DEFAULT)
    private var permissionNotice by mutableStateOf<RecordingPermissionNotice?>(null)
    /**
     * Holds at most one parked start. A new request replaces it, and startPendingRecording clears
     * it before invoking, so each start runs at most once.
     */
    private var pendingRecordingAction: (() -> Unit)? = null
    /**
     * Persisted through authStore so the notification prompt is offered once across launches; it
     * reaches the policy as notificationRequestAttempted.
     */
    private var notificationPermissionRequested = false
    private val microphonePermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted || hasMicrophonePermission()) {
            continueRecordingPermissionFlow()
        } else {
            permissionNotice = RecordingPermissionNotice(
                title = "Microphone access is off",
                message = "Allow microphone access in Android settings to record.",
            )
            // A denial drops the parked start, so the user must request recording again.
            pendingRecordingAction = null
        }
    }

    private val notificationPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted && !hasNotificationPermission()) {
            permissionNotice = RecordingPermissionNotice(
                title = "Notifications are off",
                message = "Notifications are off. Recording can continue, but Android may hide its ongoing notification. You can enable notifications in settings.",
            )
        }
        // The policy decides from the grant result whether the parked start runs; if not, it stays
        // parked until the next ensureRecordingPermissions replaces it.
        if (RecordingPermissionPolicy.continueAfterNotificationResult(granted)) {
            startPendingRecording()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate, so the stored theme is applied before the base activity
        // setup.
        applyStoredAppTheme()
        super.onCreate(savedInstanceState)
        val container = (application as SolvoZoApplication).container
        manager = container.sessionManager
        authStore = container.authStore
        // Loaded before any permission flow can start, so an earlier prompt is not repeated.
        notificationPermissionRequested = authStore.loadNotificationPermissionRequested()
        // Needs manager to be assigned first. It runs before setContent, so the first composition
        // already sees the launch action.
        handleIntent(intent)
        setContent {
            val state by manager.state.collectAsStateWithLifecycle()
            // The saved preference decides dark mode, and the system setting is its input.
            val darkTheme = state.settings.themePreference.resolveDarkTheme(isSystemInDarkTheme())
            SolvoZoSystemBars(this, darkTheme)
            SolvoZoTheme(darkTheme) {
                // Read again each time this content recomposes, not cached in state.
                val onboardingCompleted = authStore.loadOnboardingCompleted()
                SolvoZoApp(
                    manager = manager,
                    initialOnboardingCompleted = onboardingCompleted,
                    onOnboardingCompleted = authStore::saveOnboardingCompleted,
                    onStartRequested = { mode, title, language, question ->
                        ensureRecordingPermissions { manager.start(mode, title, language, question) }
                    },
                    notice = permissionNotice,
                    onDismissPermissionNotice = { permissionNotice = null },
                    onOpenAppSettings = {
                        permissionNotice = null
                        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
                    },
                    onGoogleSignIn = {
                        val url = manager.beginGoogleOAuth()
                        if (url != null) CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url))
                    },
                    onOpenWebUrl = { url ->
                        CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url))
                    },
                    action = launchAction,
                    onLaunchActionConsumed = { launchAction = AppLaunchAction.DEFAULT },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the latest intent.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // The stop action returns early and skips shortcut and callback handling.
        if (intent?.action == SolvoZoActions.STOP_RECORDING) {
            manager.stopAndFinalize()
            return
        }
        // A null or unknown action keeps the current launchAction instead of resetting it.
        launchAction = ShortcutLaunchPolicy.fromAction(intent?.action) ?: launchAction
        // Any intent carrying a data URI is handed to the manager's OAuth callback handling.
        intent?.dataString?.let(manager::handleMobileOAuthCallback)
    }

    internal fun ensureRecordingPermissions(onReady: () -> Unit) {
        pendingRecordingAction = onReady
        permissionNotice = null
        continueRecordingPermissionFlow()
    }

    private fun continueRecordingPermissionFlow() {
        when (RecordingPermissionPolicy.nextStep(
            sdkInt = Build.VERSION.SDK_INT,
            hasMicrophone = hasMicrophonePermission(),
            hasNotifications = hasNotificationPermission(),
            notificationRequestAttempted = notificationPermissionRequested,
        )) {
            RecordingPermissionStep.REQUEST_MICROPHONE -> microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            RecordingPermissionStep.REQUEST_NOTIFICATIONS -> {
                // Marked and saved before launching, so later passes through the flow do not ask
                // again.
                notificationPermissionRequested = true
                authStore.saveNotificationPermissionRequested(true)
                notificationPermissionLauncher.launch(POST_NOTIFICATIONS_PERMISSION)
            }
            RecordingPermissionStep.START_RECORDING -> startPendingRecording()
        }
    }

    private fun startPendingRecording() {
        val action = pendingRecordingAction
        pendingRecordingAction = null
        // Cleared before invoking, so a re-entrant call cannot run the same action twice.
        action?.invoke()
    }

    private fun hasMicrophonePermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /**
     * Below API 33 (TIRAMISU) there is no runtime notification permission, so it counts as
     * granted.
     */
    private fun hasNotificationPermission(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, POST_NOTIFICATIONS_PERMISSION) == PackageManager.PERMISSION_GRANTED
}
