/*
 * Checks the pure policy objects behind recording against concrete inputs, with no Android or
 * network involved. The areas covered are permission order, which session states may be finalized,
 * the one-claim gate, draft checkpoints and cleanup after a failed save, what an error saves
 * compared with a normal stop, when provider events and disconnects act, how the realtime gate
 * lets audio through across reconnects, and which server rejections keep a local recording from
 * syncing. Each test calls the policies directly and checks returned values, so the tests share no
 * state beyond the workspace helper.
 */
package com.solvozo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the recording jobs rest on: permissions, stop, drafts, error recovery, the realtime socket, sync. */
class RecordingRulesTest {
    /**
     * Builds a workspace whose confirmed segments are the given strings and whose unconfirmed text
     * is interim, so tests can tell confirmed speech apart from speech still being heard.
     */
    private fun workspace(vararg finals: String, interim: String = "") = RecordingWorkspaceState(
        transcriptSegments = finals.map { TranscriptSegment(text = it) },
        interimTranscript = interim,
    )

    @Test
    fun microphoneComesFirstAndNotificationsAreAskedOnceOnlyFromApi33() {
        val policy = RecordingPermissionPolicy
        // API 35 with notifications granted but no microphone: the microphone is requested first.
        assertEquals(RecordingPermissionStep.REQUEST_MICROPHONE, policy.nextStep(35, hasMicrophone = false, hasNotifications = true))
        // On API 33 with the microphone held, the missing notification permission is requested
        // next.
        assertEquals(RecordingPermissionStep.REQUEST_NOTIFICATIONS, policy.nextStep(33, hasMicrophone = true, hasNotifications = false))
        // Once a notification request has been attempted, recording starts even though it was not
        // granted, so the user is asked only once.
        assertEquals(RecordingPermissionStep.START_RECORDING, policy.nextStep(33, true, false, notificationRequestAttempted = true))
        // Below API 33, notifications are never requested.
        assertEquals(RecordingPermissionStep.START_RECORDING, policy.nextStep(32, hasMicrophone = true, hasNotifications = false))
        // A denied notification request still lets recording go on.
        assertTrue(policy.continueAfterNotificationResult(granted = false))
    }

    @Test
    fun onlyALiveOrFailedSessionIsFinalizedAndOnlyOncePerRecording() {
        val finalizable = setOf(SessionStatus.CONNECTING, SessionStatus.RECORDING, SessionStatus.ERROR)
        // Checks every enum entry, so any status not listed here fails: only CONNECTING, RECORDING
        // and ERROR may begin finalization.
        SessionStatus.entries.forEach { assertEquals(it.name, it in finalizable, RecordingStopPolicy.canBeginFinalization(it)) }
        val gate = RecordingFinalizationGate()
        // A claim from a state that cannot be finalized fails and does not use up the gate, so the
        // RECORDING claim after it still wins.
        assertFalse(gate.tryClaim(SessionStatus.SAVING))
        assertTrue(gate.tryClaim(SessionStatus.RECORDING))
        // After one claim succeeds, even an ERROR claim is refused until reset, so a stop and an
        // error arriving together finalize once.
        assertFalse(gate.tryClaim(SessionStatus.ERROR))
        gate.reset()
        assertTrue(gate.tryClaim(SessionStatus.ERROR))
    }

    @Test
    fun draftsBelongToOneUserKeepTheirSaveIdAndAreCapped() {
        assertThrows(IllegalArgumentException::class.java) {
            // A transcript of only spaces cannot be checkpointed and throws.
            RecordingDraftPolicy.checkpoint("u1", RecordingMode.MEETING, "t", "en", "   ", startedAtMs = 1)
        }
        val first = RecordingDraftPolicy.checkpointWorkspace("u1", RecordingMode.MEETING, workspace("a").copy(startedAtMs = 7, noteTargetId = "n1"))
        val again = RecordingDraftPolicy.checkpointWorkspace("u1", RecordingMode.MEETING, workspace("a b").copy(startedAtMs = 7))
        // Two checkpoints of the same recording (same startedAtMs 7) reuse one saveRequestId while
        // the transcript grows from "a" to "a b".
        assertEquals(first.saveRequestId, again.saveRequestId)
        // An interrupted-recording checkpoint drops the noteTargetId it was given ("n1").
        assertNull(first.noteTargetId)
        assertEquals(RecordingDraftOrigin.INTERRUPTED_RECORDING, first.origin)

        // A failed save keeps the earlier saveRequestId and the note target, and cleans its
        // inputs. A transcript one char over MAX_TRANSCRIPT_CHARS is cut to exactly the cap and
        // flagged, and a blank summary becomes null. An insight with blank content is dropped,
        // while one with a blank title is named "Insight". A blank title is replaced by one
        // starting "Note ".
        val failed = RecordingDraftPolicy.afterSaveFailure(
            userId = "u1", mode = RecordingMode.QUICK_NOTE, title = " ", language = "en",
            confirmedTranscript = "x".repeat(RecordingDraftPolicy.MAX_TRANSCRIPT_CHARS + 1), summary = " ",
            insights = listOf(AssistantInsight(title = "", content = "Ship"), AssistantInsight(title = "Blank", content = " ")),
            saveRequestId = first.saveRequestId, noteTargetId = "n1", startedAtMs = 9,
        )
        assertEquals(first.saveRequestId, failed.saveRequestId)
        assertEquals(RecordingDraftOrigin.SAVE_FAILED, failed.origin)
        assertTrue(failed.wasTruncated && failed.confirmedTranscript.length == RecordingDraftPolicy.MAX_TRANSCRIPT_CHARS)
        assertNull(failed.summary)
        assertEquals(listOf("Insight"), failed.insights.map { it.title })
        assertEquals("n1", failed.noteTargetId)
        assertTrue(failed.title.startsWith("Note "))

        // A draft is returned only to the user who owns it; any other user gets null.
        assertEquals(failed, RecordingDraftPolicy.forUser(failed, "u1"))
        assertNull(RecordingDraftPolicy.forUser(failed, "u2"))
        assertFalse(RecordingDraftPolicy.blocksNewRecording(failed, ""))
    }

    @Test
    fun anErrorSavesOnlyConfirmedSpeechAndAProviderEventActsOnlyWhileLive() {
        val heard = workspace(" We ship Friday. ", interim = "and then")
        // With only interim text there is nothing confirmed, so an error stops without saving.
        assertEquals(ErrorRecoveryAction.STOP_WITHOUT_SAVE, RecordingErrorRecoveryPolicy.actionFor(workspace(interim = "only interim")))
        assertEquals(ErrorRecoveryAction.FINALIZE_CONFIRMED_TRANSCRIPT, RecordingErrorRecoveryPolicy.actionFor(heard))
        // Error recovery saves only the confirmed segments, trimmed; a normal finalization also
        // appends the interim text after a space.
        assertEquals("We ship Friday.", RecordingErrorRecoveryPolicy.transcriptForPersistence(heard))
        assertEquals("We ship Friday. and then", RecordingFinalizationPolicy.transcriptForPersistence(heard))
        // After a save that recovered from an error, the workspace is not reset.
        assertFalse(RecordingErrorRecoveryPolicy.shouldResetWorkspaceAfterSave(recoveredFromError = true))

        val finalized = mutableListOf<String>()
        // A provider auto-stop acts while CONNECTING or RECORDING: a blank reason becomes the
        // default message and a given one is trimmed. In SAVING it returns false without calling
        // back.
        assertTrue(RealtimeProviderEventPolicy.handleAutoStop(SessionStatus.RECORDING, "  ") { finalized += it })
        assertTrue(RealtimeProviderEventPolicy.handleAutoStop(SessionStatus.CONNECTING, " Limit reached ") { finalized += it })
        assertFalse(RealtimeProviderEventPolicy.handleAutoStop(SessionStatus.SAVING, "late") { finalized += it })
        assertEquals(listOf("Transcription provider stopped the session. Saving captured speech...", "Limit reached"), finalized)
        assertFalse(RealtimeProviderEventPolicy.shouldSurfaceWarning(SessionStatus.STOPPING))
        // A terminal disconnect is ignored in ERROR but acted on while RECORDING.
        assertFalse(TerminalTranscriptionDisconnectPolicy.handle(SessionStatus.ERROR) { finalized += it })
        assertTrue(TerminalTranscriptionDisconnectPolicy.handle(SessionStatus.RECORDING) { finalized += it })
    }

    @Test
    fun audioFlowsOnlyAfterEachTransportIsStartedAndAClosedGateStaysClosed() {
        val gate = RealtimeConnectionGate()
        // A connected transport alone does not let audio through; the backend start must follow.
        assertTrue(gate.markTransportConnected())
        assertFalse(gate.canSendAudio)
        // Only one auth retry may be open until the backend starts, which allows another.
        assertTrue(gate.beginAuthRetry())
        assertFalse(gate.beginAuthRetry())
        assertTrue(gate.markBackendStarted())
        assertTrue(gate.canSendAudio && gate.beginAuthRetry())
        // A transport drop the client reconnects from is not terminal; the new transport must be started again.
        assertFalse(gate.markTransportDisconnected("transport close"))
        // The drop closes the audio path at once.
        assertFalse(gate.canSendAudio)
        gate.markTransportConnected()
        // Starting the new transport returns false, unlike the first start, yet still reopens
        // audio.
        assertFalse(gate.markBackendStarted())
        assertTrue(gate.canSendAudio)
        // A server-side disconnect reason is reported as terminal.
        assertTrue(gate.markTransportDisconnected("io server disconnect"))
        gate.close()
        // Once closed, the gate refuses every connect, start and audio send, and reports any later
        // disconnect, even a transport close, as terminal.
        assertFalse(gate.canConnect || gate.markTransportConnected() || gate.markBackendStarted() || gate.canSendAudio)
        assertTrue(gate.markTransportDisconnected("transport close"))
    }

    @Test
    fun onlyValidationRejectionsBlockALocalRecordingFromSync() {
        val policy = LocalRecordingSyncPolicy
        // 413 and 422 block sync whatever the message says.
        assertTrue(policy.isPermanentClientRejection(413, ""))
        assertTrue(policy.isPermanentClientRejection(422, "anything"))
        // For 400, only validation messages count, matched regardless of letter case. A rate-limit
        // text using the same "must not exceed" words and a malformed body stay retryable, and a
        // 5xx never blocks, even with validation wording.
        assertTrue(policy.isPermanentClientRejection(400, "title must NOT EXCEED 500 characters"))
        assertTrue(policy.isPermanentClientRejection(400, "rawTranscript should not be empty"))
        assertFalse(policy.isPermanentClientRejection(400, "Too many requests; must not exceed 5 a minute"))
        assertFalse(policy.isPermanentClientRejection(400, "Malformed JSON body"))
        assertFalse(policy.isPermanentClientRejection(500, "must be a uuid"))
        val record = PendingLocalRecording(
            userId = "u1", mode = RecordingMode.MEETING, title = "t", language = "en", transcript = "x", summary = null,
            insights = emptyList(), saveRequestId = "s", startedAtMs = 1, updatedAtMs = 1, durationSeconds = 1,
        )
        // A record carrying a syncBlockedReason is left out of the eligible records.
        val blocked = record.copy(localId = "b", syncBlockedReason = "too large")
        assertEquals(listOf(record), policy.eligibleRecords(listOf(blocked, record)))
    }
}
