/*
 * Checks that LocalRecordingOutbox keeps pending recordings per user across a new instance on the
 * same context. Two recordings for u1 are inserted out of order, one goes in for u2, and one of
 * u1's is marked blocked. A reopened outbox must list u1's in start order and keep the blocked
 * reason, and removing u1 must leave u2's recording in place.
 */
package com.solvozo.app

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalRecordingOutboxTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * Only userId and startedAtMs vary; saveRequestId is built from startedAtMs. The nested
     * insight with a reference checks that lists of objects come back equal.
     */
    private fun recording(userId: String, startedAtMs: Long) = PendingLocalRecording(
        userId = userId, mode = RecordingMode.MEETING, title = "Weekly", language = "en",
        transcript = "We agreed to ship on Friday.", summary = null,
        insights = listOf(AssistantInsight(title = "Decision", content = "Ship Friday", createdAtMs = 5L, references = listOf(AssistantReference("Doc", "https://x.test", "web")))),
        saveRequestId = "save-$startedAtMs", startedAtMs = startedAtMs, updatedAtMs = startedAtMs, durationSeconds = 42,
    )

    @Test
    fun encryptedSlotsRoundTripPerUserAndSurviveAReopen() {
        val outbox = LocalRecordingOutbox(context)
        val later = recording("u1", 2_000)
        val earlier = recording("u1", 1_000)
        outbox.upsert(later)
        outbox.upsert(earlier)
        outbox.upsert(recording("u2", 1_500))
        outbox.markSyncBlocked(later.localId, "too large")

        val reopened = LocalRecordingOutbox(context).allForUser("u1")
        // earlier (1,000) comes before later (2,000) although it was inserted second, so the order
        // follows startedAtMs, not insertion.
        assertEquals(listOf(earlier.localId, later.localId), reopened.map { it.localId })
        assertEquals(earlier, reopened[0])
        assertEquals("too large", reopened[1].syncBlockedReason)

        outbox.removeForUser("u1")
        assertTrue(outbox.allForUser("u1").isEmpty())
        assertEquals(1, outbox.allForUser("u2").size)
    }
}
