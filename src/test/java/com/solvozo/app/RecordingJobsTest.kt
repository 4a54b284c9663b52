/*
 * Robolectric UI tests that drive MainActivity through Compose against the backend at
 * Host.backendUrl, with microphone input supplied by a test AudioRecord source. A typical test
 * signs up through the UI, grants or answers permissions, starts a recording and waits on the
 * session manager's state. It then checks the result: the saved meeting or note, the foreground
 * service starting and stopping, drafts kept after a failed save, or the local outbox recovery
 * card. The tone source is installed before each test, and afterwards any active session is
 * stopped and the source cleared, so no recording carries into the next test.
 */
package com.solvozo.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import io.socket.client.IO
import io.socket.client.Socket
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The recording jobs, each from MainActivity against the backend stand-in, with the microphone fed through
 * Robolectric's AudioRecord: 16 kHz 16-bit PCM in real time, half a second of a 440 Hz tone then half a second of
 * silence, over and over, which the stand-in's /flux-speech reports as voiced segments.
 */
@RunWith(RobolectricTestRunner::class)
class RecordingJobsTest {
    /**
     * The rule launches MainActivity before each test, and compose.activity is the running
     * instance.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.application as SolvoZoApplication
    /**
     * A getter, not a stored value: each read takes the session manager's current state, so the
     * awaits below see updates as they happen.
     */
    private val state get() = app.container.sessionManager.state.value

    /** Feeds the microphone 16 kHz 16-bit PCM in real time, sample t being sampleAt(t). */
    private fun feedMicrophone(sampleAt: (Long) -> Int) {
        // The provider returns this one source for every AudioRecord, so its sample counter runs
        // on across reads and the waveform stays continuous.
        val source = object : ShadowAudioRecord.AudioRecordSource {
            var sample = 0L
            // Writes little-endian 16-bit samples: the low byte first, then the high byte.
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                val samples = sizeInBytes / 2
                // Sleeping samples / 16 ms paces reads at 16 samples per millisecond, which is 16
                // kHz. For example, 3,200 bytes are 1,600 samples and take 100 ms.
                Thread.sleep(samples / 16L)
                for (i in 0 until samples) {
                    val value = sampleAt(sample++)
                    audioData[offsetInBytes + 2 * i] = value.toByte()
                    // shr keeps the sign, so negative values are stored as two's complement. Bits
                    // above the sixteenth are dropped.
                    audioData[offsetInBytes + 2 * i + 1] = (value shr 8).toByte()
                }
                // The request is reported as fully read, rounded down to whole samples, so an odd
                // trailing byte is left unwritten.
                return samples * 2
            }
        }
        ShadowAudioRecord.setSourceProvider { source }
    }

    @Before
    fun feedToneBursts() = feedMicrophone { t -> if (t % 16_000 < 8_000) (8_000 * sin(2 * PI * 440 * t / 16_000)).toInt() else 0 }

    @After
    fun releaseMicrophone() {
        // Stops any recording still running so it does not outlive the test, then drops the
        // microphone source.
        app.container.sessionManager.stopActiveSession()
        ShadowAudioRecord.clearSource()
    }

    private fun grantRecordingPermissions() =
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, "android.permission.POST_NOTIFICATIONS")

    private fun awaitFinalSegments(mode: RecordingMode, count: Int) =
        compose.await { state.workspace(mode).transcriptSegments.size >= count }

    /** Delivers an intent to the running activity; ActivityScenario follows it by its launch intent, kept after. */
    private fun newIntent(intent: Intent) = compose.runOnUiThread {
        val activity = compose.activity
        val launchIntent = activity.intent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, intent)
        // The launch intent is put back after delivery, so the scenario still tracks the activity
        // by it.
        activity.intent = launchIntent
    }

    /** Answers the permission request the activity made last, as the system's permission dialog would. */
    private fun answerPermission(permission: String, granted: Boolean) {
        // Lets pending UI work run so the permission request has been launched before it is read.
        compose.waitForIdle()
        val activity = shadowOf(compose.activity)
        // Robolectric records the request as a started-for-result activity. Reading
        // nextStartedActivity also takes the same intent off the started queue, so later checks
        // see only new launches.
        val request = activity.nextStartedActivityForResult.intent
        assertEquals(request, activity.nextStartedActivity)
        // Each request must name exactly the one expected permission in the platform's request
        // extras.
        assertEquals(listOf(permission), request.getStringArrayExtra(PERMISSION_NAMES)?.toList())
        // Granting in the shadow application too keeps later permission checks consistent with the
        // answer.
        if (granted) shadowOf(app).grantPermissions(permission)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result goes back on the UI thread, carrying the names and results arrays that the
        // platform's permission result uses.
        compose.runOnUiThread {
            activity.receiveResult(
                request,
                Activity.RESULT_OK,
                Intent().putExtra(PERMISSION_NAMES, arrayOf(permission)).putExtra(PERMISSION_RESULTS, intArrayOf(result)),
            )
        }
    }

    @Test
    fun startAsksForTheMicrophoneShowsADenialOpensSettingsAndAsksForNotificationsOnceAcrossLaunches() {
        compose.signUpThroughUi()
        compose.scrollToAndClick("Start meeting")
        // On the first start, denying the microphone leaves the session IDLE and shows the denial.
        answerPermission(Manifest.permission.RECORD_AUDIO, granted = false)
        compose.awaitText("Microphone access is off")
        assertEquals(SessionStatus.IDLE, state.status)
        compose.scrollToAndClick("Open settings")
        // Open settings must launch the application-details settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)

        compose.scrollToAndClick("Start meeting")
        answerPermission(Manifest.permission.RECORD_AUDIO, granted = true)
        // Once the microphone is granted, notifications are asked for next, and denying them still
        // lets recording start.
        answerPermission("android.permission.POST_NOTIFICATIONS", granted = false)
        compose.awaitText("Notifications are off")
        compose.await { state.status == SessionStatus.RECORDING }
        compose.scrollToAndClick("Stop")
        compose.await(20_000) { state.status == SessionStatus.IDLE }

        // After the activity is recreated, start launches nothing: the notification request is not
        // repeated.
        compose.activityRule.scenario.recreate()
        compose.scrollToAndClick("Start meeting")
        compose.await { state.status == SessionStatus.RECORDING }
        assertNull(shadowOf(compose.activity).nextStartedActivity)
    }

    @Test
    fun meetingRecordsLiveTranscriptThenStopSummarizesSavesAndListsIt() {
        compose.signUpThroughUi()
        grantRecordingPermissions()
        compose.scrollToAndClick("Start meeting")
        compose.await { state.status == SessionStatus.RECORDING }
        // Starting a recording starts the foreground service with ACTION_START_SERVICE.
        assertEquals(RecordingForegroundService.ACTION_START_SERVICE, shadowOf(app).nextStartedService.action)
        compose.awaitText("Signal: good")
        // Waiting for two segments shows that live transcription continues past the first one.
        compose.awaitText("segment 1:", substring = true)
        compose.awaitText("segment 2:", substring = true)
        compose.scrollToAndClick("Stop")
        // Saving and summarizing are given up to 20,000 ms to finish.
        compose.await(20_000) { state.status == SessionStatus.IDLE }
        assertEquals("Saved to SolvoZo", state.message)
        val workspace = state.workspace(RecordingMode.MEETING)
        // orEmpty turns a missing summary into an assertion failure instead of a null error.
        assertTrue(workspace.summary.orEmpty().startsWith("Key points:"))
        compose.click("Meetings")
        compose.awaitText(workspace.title)
    }

    @Test
    fun voiceNoteShortcutRecordsAQuickNoteThatTheNotificationStopsIntoNotes() {
        compose.signUpThroughUi()
        grantRecordingPermissions()
        // The shortcut intent leads to quick-note capture, where Start a recording begins a
        // QUICK_NOTE session.
        newIntent(Intent("com.solvozo.app.NEW_VOICE_NOTE"))
        compose.scrollToAndClick("Start a recording")
        awaitFinalSegments(RecordingMode.QUICK_NOTE, 1)
        val title = state.workspace(RecordingMode.QUICK_NOTE).title
        // Builds the service from the intent the app actually started, and runs a start command so
        // it posts its foreground notification.
        val service = Robolectric.buildService(RecordingForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("SolvoZo Quick Note", notification.extras.getString(Notification.EXTRA_TITLE))
        // The Stop action's PendingIntent is taken apart, and its saved intent is delivered to the
        // activity as a tap would deliver it.
        val stop = notification.actions.single { it.title == "Stop" }.actionIntent
        newIntent(shadowOf(stop).savedIntent)
        compose.await(20_000) { state.status == SessionStatus.IDLE }
        assertEquals("Saved to SolvoZo", state.message)
        // Stopping from the notification also stops the foreground service.
        assertEquals(RecordingForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        compose.click("Notes")
        compose.awaitText(title)
    }

    @Test
    fun analyzeNowShowsTheInsightThatAiReturned() {
        compose.signUpThroughUi()
        grantRecordingPermissions()
        compose.click("Account")
        // The toggle is found by its sibling label text, and the first match is used.
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText("Automatic live insights")))[0].performScrollTo().performClick()
        compose.scrollToAndClick("Save assistant settings")
        compose.click("Capture")
        compose.scrollToAndClick("Start meeting")
        // Analyze now is pressed only after two final segments exist.
        awaitFinalSegments(RecordingMode.MEETING, 2)
        compose.scrollToAndClick("Analyze now")
        compose.awaitText("Checkpoint: segment", substring = true)
        compose.awaitText("Context")
    }

    /** A meeting whose session the backend revokes mid-recording: what was heard is saved, the save fails. */
    private fun recordMeetingWhoseSaveFails(): Pair<String, String> {
        val email = compose.signUpThroughUi()
        grantRecordingPermissions()
        compose.scrollToAndClick("Start meeting")
        awaitFinalSegments(RecordingMode.MEETING, 1)
        val title = state.workspace(RecordingMode.MEETING).title
        // Signed out elsewhere: the backend revokes the session and closes its live sockets.
        val logout = URL("${Host.backendUrl}/auth/logout").openConnection() as HttpURLConnection
        logout.requestMethod = "POST"
        logout.doOutput = true
        logout.setRequestProperty("Content-Type", "application/json")
        logout.outputStream.use { it.write(JSONObject().put("refreshToken", state.userSession!!.refreshToken).toString().toByteArray()) }
        assertEquals(200, logout.responseCode)
        compose.awaitText("Meeting not saved", timeoutMs = 20_000)
        assertEquals(RecordingDraftOrigin.SAVE_FAILED, state.recoveredDraft?.origin)
        // Returns the account's email and the meeting title, so callers can sign back in and find
        // the meeting.
        return email to title
    }

    @Test
    fun aServerDisconnectSavesWhatWasHeardAndAFailedSaveKeepsADraftTheNextSignInSaves() {
        val (email, title) = recordMeetingWhoseSaveFails()
        compose.click("Account")
        compose.scrollToAndClick("Log out")
        compose.await { state.userSession == null }
        // Signs back in with the same email. The password must match the one the account was
        // created with.
        compose.onNode(hasSetTextAction() and hasText("Email")).performTextInput(email)
        compose.onNode(hasSetTextAction() and hasText("Password")).performTextInput("correct horse")
        compose.scrollToAndClick("Sign in")
        // After sign-in, the kept draft is offered again, and Retry save stores it under the new
        // session.
        compose.awaitText("Meeting not saved")
        compose.scrollToAndClick("Retry save")
        compose.await { state.message == "Recovered transcript saved" }
        compose.click("Meetings")
        compose.awaitText(title)
    }

    @Test
    fun aKeptDraftCanBeDiscarded() {
        recordMeetingWhoseSaveFails()
        compose.scrollToAndClick("Discard")
        compose.await { state.recoveredDraft == null }
        assertEquals("Unfinished transcript discarded", state.message)
        // Discarding also removes the draft from the auth store, not only from the state.
        assertEquals(null, app.container.authStore.loadRecordingDraft())
    }

    @Test
    fun theServerWarnsOfTheSessionLimitThenAutoStopsAfterSilenceAndWhatWasHeardIsSaved() {
        compose.signUpThroughUi()
        grantRecordingPermissions()
        compose.scrollToAndClick("Start meeting")
        awaitFinalSegments(RecordingMode.MEETING, 1)
        val title = state.workspace(RecordingMode.MEETING).title
        // From here on the microphone is silent, so no further speech reaches the session.
        feedMicrophone { 0 }
        // The limit warning arrives while recording is still running.
        compose.await { state.message == "Session has run 2 s and nears its limit" }
        // No Stop is pressed: the stand-in's flux:auto_stopped after 3 s of silence ends, saves and lists the meeting.
        compose.await(20_000) { state.status == SessionStatus.IDLE }
        assertEquals("Saved to SolvoZo", state.message)
        // The session ending on its own still stops the foreground service.
        assertEquals(RecordingForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        compose.click("Meetings")
        compose.awaitText(title)
    }

    @Test
    fun aFluxErrorBeforeAnySpeechStopsWithItsMessageAndSavesNothing() {
        compose.signUpThroughUi()
        grantRecordingPermissions()
        // The account's live session on another device; the stand-in refuses a second one with flux:error.
        val options = IO.Options.builder().setAuth(mapOf("token" to state.userSession!!.accessToken)).build()
        val elsewhere = IO.socket(URI.create("${Host.backendUrl}/flux-speech"), options)
        val started = CountDownLatch(1)
        // The latch opens only once the other session has started, so the app's start comes
        // second.
        elsewhere.on("flux:started") { started.countDown() }
        // flux:start is sent on connect with a 16 kHz sample rate.
        elsewhere.on(Socket.EVENT_CONNECT) { elsewhere.emit("flux:start", JSONObject().put("sampleRate", 16_000)) }
        elsewhere.connect()
        try {
            assertTrue(started.await(10, TimeUnit.SECONDS))
            compose.scrollToAndClick("Start meeting")
            compose.awaitText("Another live transcription session is running for this account")
            // The refusal leaves the session in ERROR, stops the service and keeps no draft, since
            // nothing was heard.
            assertEquals(SessionStatus.ERROR, state.status)
            assertEquals(RecordingForegroundService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
            assertNull(app.container.authStore.loadRecordingDraft())
        } finally {
            // Closed in finally, so the extra session ends even when an assertion fails.
            elsewhere.close()
        }
    }

    @Test
    fun theMicOnANoteRowAppendsAVoiceEntryToThatNote() {
        compose.signUpThroughUi()
        grantRecordingPermissions()
        // Creates the note directly on the backend, so the app sees it only after Refresh notes.
        val create = URL("${Host.backendUrl}/notes").openConnection() as HttpURLConnection
        create.requestMethod = "POST"
        create.doOutput = true
        create.setRequestProperty("Content-Type", "application/json")
        create.setRequestProperty("Authorization", "Bearer ${state.userSession!!.accessToken}")
        create.outputStream.use { it.write(JSONObject().put("title", "Groceries").toString().toByteArray()) }
        // The id from the response identifies the note that must gain a voice entry.
        val noteId = JSONObject(create.inputStream.bufferedReader().readText()).getString("id")
        compose.click("Notes")
        compose.onNodeWithContentDescription("Refresh notes").performClick()
        compose.awaitText("Groceries")
        compose.onNodeWithContentDescription("Append voice").performClick()
        compose.awaitText("Adding to Groceries")
        compose.scrollToAndClick("Start a recording")
        awaitFinalSegments(RecordingMode.QUICK_NOTE, 1)
        compose.scrollToAndClick("Stop")
        compose.await(20_000) { state.status == SessionStatus.IDLE }
        assertEquals("Saved to SolvoZo", state.message)
        // Waits for a VOICE entry on that note. The note count then stays at 1, so the recording
        // was appended rather than saved as a new note.
        compose.await { state.notes.single { it.id == noteId }.entries.any { it.source == MobileNoteEntrySource.VOICE } }
        assertEquals(1, state.notes.size)
    }

    @Test
    fun recheckLocalStorageClearsTheRecoveryCardOnceTheOutboxReadsAgain() {
        // A file at an outbox slot path whose content is not an outbox, written before sign-up so
        // the first check flags recovery.
        val slot = File(app.noBackupFilesDir, "local-recording-outbox-a.bin").apply { writeText("not an outbox") }
        compose.signUpThroughUi()
        compose.await { state.localOutboxRecoveryRequired }
        compose.click("Account")
        compose.scrollToAndClick("Recheck local storage")
        // With the bad file still present, a recheck keeps the recovery card.
        compose.awaitText("Secure local recordings need attention")
        assertTrue(state.localOutboxRecoveryRequired)
        // Deleting the slot lets the next recheck pass and clear the card.
        slot.delete()
        compose.scrollToAndClick("Recheck local storage")
        compose.await { !state.localOutboxRecoveryRequired }
        assertEquals("Secure local recording storage is healthy", state.message)
        assertTrue(compose.onAllNodes(hasText("Secure local recordings need attention")).fetchSemanticsNodes().isEmpty())
    }
}

/**
 * Extra keys of the platform's request-permissions intent, used to check requests and to build
 * their results.
 */
private const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
private const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
