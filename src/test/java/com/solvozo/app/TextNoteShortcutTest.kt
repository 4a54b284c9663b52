/*
 * Launches the main activity with the new-text-note action, the way a launcher shortcut does, then
 * signs up through the UI. The test checks that the text note composer, with its "+ New note"
 * entry and a "Note content" input field, is open afterwards.
 */
package com.solvozo.app

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextNoteShortcutTest {
    /** MainActivity launched by the "new text note" shortcut, as the launcher does. */
    @get:Rule
    val compose = AndroidComposeTestRule(
        ActivityScenarioRule<MainActivity>(
            Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java).setAction(SolvoZoActions.NEW_TEXT_NOTE),
        ),
    ) { rule -> var activity: MainActivity? = null; rule.scenario.onActivity { activity = it }; activity!! }

    @Test
    fun shortcutOpensTheComposerOnceSignedIn() {
        // Sign-up happens after launch, so the shortcut's action must still take effect once the
        // user is signed in.
        compose.signUpThroughUi()
        compose.awaitText("Text note")
        compose.onNodeWithText("+ New note").assertExists()
        compose.onNode(hasSetTextAction() and hasText("Note content")).assertExists()
    }
}
