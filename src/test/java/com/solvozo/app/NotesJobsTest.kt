/*
 * Drives the Notes tab through MainActivity's UI, while backend writes at Host.backendUrl stand
 * for another client of the same account. The first test brings a quick-note transcription in as a
 * note, creates a second note, then pins, appends to, renames and unpins the first. The second
 * captures a note on the server, adds an entry there, pulls the updated summary, exports and
 * archives. Every wait reads state afresh through the state getter, so await lambdas see each new
 * value.
 */
package com.solvozo.app

import android.content.Intent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotesJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so every read takes the session manager's current state rather than a snapshot.
     */
    private val state get() = (compose.activity.application as SolvoZoApplication).container.sessionManager.state.value

    /** A call to the backend stand-in as another client of the same account would make it. */
    private fun backend(method: String, path: String, body: JSONObject): String {
        // No status check: on a 4xx or 5xx reply, reading inputStream throws IOException.
        val connection = URL(Host.backendUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Bearer ${state.userSession!!.accessToken}")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        // Returns the raw response body, which callers parse for an id.
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    /**
     * Waits for the load to end, so checks on the list do not see it half filled.
     */
    private fun openNotesTab() {
        compose.click("Notes")
        compose.await { !state.notesLoading }
    }

    /** Scrolls the list (or an open note's entries) until the text shows. */
    private fun scrollTo(text: String, substring: Boolean = false) =
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring))

    /**
     * Scrolls first, because the lazy list may not have composed an item that is off screen.
     */
    private fun tapInList(title: String) {
        scrollTo(title)
        compose.onNodeWithText(title).performClick()
    }

    /**
     * Titles in the state's order, which the tests use to check that pinned notes come first.
     */
    private fun titles() = state.notes.map { it.title }

    @Test
    fun legacyImportThenCreateOpenPinAppendRenameUnpin() {
        compose.signUpThroughUi()
        // A transcription tagged android_quick_note, the older form, which the Notes tab should
        // show as a note.
        backend(
            "POST", "/transcriptions",
            JSONObject().put("title", "Legacy memo").put("rawTranscript", "Call the plumber.")
                .put("tags", org.json.JSONArray().put("android_quick_note")),
        )
        openNotesTab()
        compose.awaitText("Legacy memo")

        compose.onNodeWithText("Type a note").performClick()
        // The Title field starts filled in, so it is cleared before the new title is typed.
        compose.onNode(hasSetTextAction() and hasText("Title")).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText("Title")).performTextInput("Groceries")
        compose.onNode(hasSetTextAction() and hasText("Note content")).performTextInput("Buy apples today.")
        compose.onNodeWithText("Create note").performClick()
        // The new note comes first while nothing is pinned.
        compose.await { titles() == listOf("Groceries", "Legacy memo") }

        // Opening the imported note shows its entry; pinning the older note puts it first.
        tapInList("Legacy memo")
        compose.await { !state.noteSaving }
        // The imported entry's label holds more than the word, hence the substring match.
        scrollTo("Imported", substring = true)
        compose.onNodeWithContentDescription("Pin note").performClick()
        // Pinning moves the older note ahead of the newer one.
        compose.await { titles() == listOf("Legacy memo", "Groceries") && state.notes[0].isPinned }
        compose.onNodeWithContentDescription("Back").performClick()

        // Typed text goes into the pinned note.
        tapInList("Type a note")
        // Chooses the pinned note as the target among the selectable notes.
        compose.onNode(hasText("Legacy memo") and isSelectable()).performClick()
        compose.awaitText("Adding to Legacy memo")
        compose.onNode(hasSetTextAction() and hasText("Note content")).performTextInput("Also fix the tap.")
        compose.onNodeWithText("Add to note").performClick()
        // Two entries: the imported one and the text just added.
        compose.await { state.notes.first { it.title == "Legacy memo" }.entryCount == 2 }

        tapInList("Legacy memo")
        compose.await { !state.noteSaving }
        scrollTo("Also fix the tap.")
        compose.onNodeWithContentDescription("Rename note").performClick()
        compose.onNode(hasSetTextAction() and hasText("Title")).performTextClearance()
        compose.onNode(hasSetTextAction() and hasText("Title")).performTextInput("Plumbing")
        compose.onNodeWithText("Save").performClick()
        // The renamed note is still pinned, so it stays first.
        compose.await { titles().first() == "Plumbing" }
        compose.onNodeWithContentDescription("Unpin note").performClick()
        // Waits until the unpin has been saved before checking that the note remains listed.
        compose.await { state.notes.none { it.isPinned } && !state.noteSaving }
        compose.onNodeWithText("Plumbing").assertExists()
    }

    @Test
    fun updateSummaryExportAndArchive() {
        compose.signUpThroughUi()
        // Captures the note on the server and keeps its id for adding the entry below.
        val noteId = JSONObject(
            backend("POST", "/notes/capture", JSONObject().put("title", "Trip").put("text", "Book the train.").put("source", "TEXT")),
        ).getString("id")
        openNotesTab()
        compose.awaitText("Book the train.")

        // Another device adds an entry; updating the summary brings the note's new summary here.
        backend("POST", "/notes/$noteId/entries", JSONObject().put("text", "Pack a raincoat.").put("source", "VOICE"))
        compose.onNodeWithContentDescription("Note actions").performClick()
        compose.onNodeWithText("Update summary").performClick()
        // The pulled summary joins the text of both entries, the one added on the server included.
        compose.awaitText("Book the train. Pack a raincoat.")

        compose.onNodeWithContentDescription("Export note").performClick()
        // The export intent starts asynchronously, so the test waits until Robolectric has
        // recorded it.
        compose.await { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(compose.activity).nextStartedActivity
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val exported = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The export starts with the title on its own line and contains both entries.
        assertTrue(exported, exported.startsWith("Trip\n") && "Book the train." in exported && "Pack a raincoat." in exported)

        compose.onNodeWithContentDescription("Note actions").performClick()
        compose.onNodeWithText("Archive").performClick()
        compose.await { state.notes.isEmpty() }
        compose.onNodeWithContentDescription("Refresh notes").performClick()
        // The refresh reloads from the backend; the list stays empty, so the archive reached the
        // server.
        compose.await { state.message == "Notes refreshed" }
        assertTrue(state.notes.isEmpty())
    }
}
