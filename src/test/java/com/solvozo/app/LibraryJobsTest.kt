/*
 * Drives the meetings library through MainActivity's UI under Robolectric, after filling the
 * account over the REST API at Host.backendUrl, as another client of the same account would. Each
 * test signs up through the UI and then seeds records with seed, which goes through backend with
 * the signed-in user's bearer token. It then works the screens with the compose helpers and checks
 * both what shows and the session manager's state. The token exists only after signUpThroughUi, so
 * seed and backend must come after sign-up. The last test also reads the record back from the
 * backend to check that edits and the regenerated summary were stored.
 */
package com.solvozo.app

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class LibraryJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read again through the running activity's application on every use, so it always reaches the
     * live session manager.
     */
    private val manager get() = (compose.activity.application as SolvoZoApplication).container.sessionManager
    /**
     * Throws until a user is signed in.
     */
    private val token get() = manager.state.value.userSession!!.accessToken

    /** The stand-in's REST API, as the web app would fill it. */
    private fun backend(method: String, path: String, body: JSONObject? = null): String {
        val connection = URL(Host.backendUrl + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Bearer $token")
        // Only calls with a body send Content-Type and write output; GET sends neither.
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // Any status outside 2xx fails the test, with method, path and code in the message, before
        // the body is read.
        check(connection.responseCode in 200..299) { "$method $path: ${connection.responseCode}" }
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    private fun seed(title: String, transcript: String, kind: String = "android_meeting", description: String = "") =
        JSONObject(backend("POST", "/transcriptions", JSONObject()
            .put("clientRequestId", UUID.randomUUID().toString())
            .put("title", title).put("description", description).put("rawTranscript", transcript)
            .put("audioUrl", "android://$kind").put("audioDuration", 95)
            .put("tags", JSONArray(listOf("android", kind, "category:Sales"))))).getString("id")

    @Test
    fun meetingsBrowseLoadMoreAndSearch() {
        compose.signUpThroughUi()
        (1..12).forEach { seed("Meeting %02d".format(it), if (it == 3) "We tasted a kiwi." else "Status round $it.") }
        seed("Shopping list", "Milk and bread.", kind = "android_quick_note")
        compose.click("Meetings")
        compose.awaitText("Meeting 12")
        // Only meetings show on this tab: the newest record, a quick note, stays out of the list.
        compose.onNodeWithText("Shopping list").assertDoesNotExist()
        // The first page holds ten records, counting the quick note, even though the tab does not
        // show that note.
        assertEquals(10, manager.state.value.recentRecords.size)

        // The lazy list is found as the node with a scroll-to-key action; "load-more" must be
        // scrolled into composition before its button can be clicked.
        val list = compose.onNode(hasScrollToKeyAction())
        list.performScrollToKey("load-more")
        compose.onNodeWithText("Load more").performClick()
        // 13 = 12 meetings + 1 quick note: recentRecords keeps every fetched record, not only the
        // meetings the tab shows.
        compose.await { manager.state.value.recentRecords.size == 13 }
        list.performScrollToNode(hasText("Meeting 01"))
        compose.onNodeWithText("Load more").assertDoesNotExist()

        compose.onNode(hasSetTextAction() and hasText("Search meetings")).performTextInput("kiwi")
        // Moves the test clock past the search field's debounce; without it the query never leaves
        // the field.
        compose.mainClock.advanceTimeBy(400) // the search field's debounce
        // Waits for the applied query and the end of loading together, so the list checked below
        // is the search result and not the earlier pages.
        compose.await { manager.state.value.historySearchQuery == "kiwi" && !manager.state.value.historyLoading }
        compose.awaitText("Meeting 03")
        compose.onNodeWithText("Meeting 12").assertDoesNotExist()
        assertEquals(listOf("Meeting 03"), manager.state.value.recentRecords.map { it.title })
    }

    @Test
    fun meetingsTabOffersTheNextPageWhenTheFirstHoldsNoMeeting() {
        // The ten quick notes are seeded after the meeting, so the first page holds no meeting;
        // the tab must offer Load more rather than its empty text.
        compose.signUpThroughUi()
        seed("Kickoff", "We agreed on the scope.")
        (1..10).forEach { seed("Shopping list $it", "Milk and bread.", kind = "android_quick_note") }
        compose.click("Meetings")
        compose.awaitText("Load more")
        compose.onNodeWithText("Your meetings will appear here.").assertDoesNotExist()
        compose.click("Load more")
        compose.awaitText("Kickoff")
    }

    @Test
    fun meetingDetailCopyShareEditAndRegenerateSummary() {
        compose.signUpThroughUi()
        val transcript = "We reviewed the budget. We decided to ship on Friday. Anna will send the slides. What about pricing?"
        // The description keeps the summary behind a "Summary:\n" marker, and the Summary tab
        // shows only the text after it.
        val id = seed("Budget call", transcript, description = "Summary:\nBudget reviewed.")
        // The style whose prompt leaves room for the user's instructions to change the result.
        compose.await { manager.state.value.availableStyles.isNotEmpty() && !manager.state.value.stylesLoading }
        val detailed = manager.state.value.availableStyles.first { it.id == "detailed" }
        compose.runOnUiThread {
            manager.updateSettings(manager.state.value.settings.copy(summaryStyleId = detailed.id, summaryStylePrompt = detailed.prompt))
        }
        compose.click("Meetings")
        compose.awaitText("Budget call")
        compose.onNodeWithText("Budget call").performClick()
        compose.awaitText(transcript)

        // Copy must put the plain transcript on the clipboard.
        compose.onNodeWithText("Copy").performClick()
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals(transcript, clipboard.primaryClip!!.getItemAt(0).text.toString())
        compose.onNodeWithText("Share text").performClick()
        // Share text starts a chooser that wraps an ACTION_SEND intent; nextStartedActivity takes
        // it from Robolectric's record of started activities.
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(transcript, send.getStringExtra(Intent.EXTRA_TEXT))

        compose.onNodeWithContentDescription("Edit recording name").performClick()
        compose.onNode(hasSetTextAction() and hasText("Name")).performTextReplacement("Budget review")
        compose.onNode(hasSetTextAction() and hasText("Type or category")).performTextReplacement("Finance")
        compose.click("Save")
        // The save runs asynchronously, so the test waits for the new category; single() also
        // checks that the library still holds one record.
        compose.await { manager.state.value.recentRecords.single().category == "Finance" }
        compose.awaitText("Budget review")
        assertEquals("Budget review", manager.state.value.recentRecords.single().title)

        compose.click("Summary")
        compose.awaitText("Budget reviewed.")
        compose.onNode(hasSetTextAction() and hasText("Custom summary instructions")).performTextInput("Action items only.")
        compose.onNodeWithText("Regenerate").performScrollTo().performClick()
        // Waits up to 20 s, because regeneration goes through the backend.
        compose.await(20_000) { manager.state.value.message == "Summary regenerated" }
        // Only the decision and the action item remain: the review sentence and the question are
        // left out under "Action items only."
        val expected = "Decisions:\n- We decided to ship on Friday.\n\nAction items:\n- Anna will send the slides."
        compose.awaitText(expected)
        // Reads the records with their content; the seeded record is the only one, so index 0 is
        // it.
        val stored = JSONArray(backend("GET", "/transcriptions?limit=10&includeContent=true")).getJSONObject(0)
        assertEquals(id, stored.getString("id"))
        // The stored description keeps the "Summary:\n" marker in front of the new summary.
        assertEquals("Summary:\n$expected", stored.getString("description"))
        assertFalse(stored.getString("formattedTranscript").contains("Key points"))
        assertTrue(stored.getJSONArray("tags").toString().contains("category:Finance"))
    }
}
