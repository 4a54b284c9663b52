/*
 * Drives the Account screen through Compose under Robolectric after signing up. Each setting is
 * checked in both the live session state and the persisted settings store, and a newly built
 * activity must start in the saved dark theme. Links, the licence entry and the keyboard buttons
 * must launch the matching intents, dialog or system picker. A shadow input-method manager counts
 * picker requests in a static counter, so the keyboard test compares before and after.
 */
package com.solvozo.app

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowInputMethodManager
import org.robolectric.util.ReflectionHelpers

/** Robolectric's InputMethodManager, recording the system keyboard picker it is asked to show. */
@Implements(InputMethodManager::class)
class PickerRecordingInputMethodManager : ShadowInputMethodManager() {
    /**
     * Replaces the framework picker with a count; nothing is shown.
     */
    @Implementation
    fun showInputMethodPicker() {
        pickerShown += 1
    }

    companion object {
        /**
         * Static and never reset, so it accumulates across every test in the process; read it as a
         * difference.
         */
        var pickerShown = 0
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PickerRecordingInputMethodManager::class])
class SettingsJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Both are getters, so each read sees the current activity's application and the latest
     * session state.
     */
    private val app get() = compose.activity.application as SolvoZoApplication
    private val settings get() = app.container.sessionManager.state.value.settings

    /**
     * Signs up, opens Account and waits until its "Appearance" section shows, before any test
     * touches a setting.
     */
    private fun openAccount() {
        compose.signUpThroughUi()
        compose.click("Account")
        compose.awaitText("Appearance")
    }

    @Test
    fun darkThemePersistsAndStartsTheNextActivityDark() {
        openAccount()
        compose.scrollToAndClick("Dark")
        // Waits for the session state first, then checks that the choice was also written to the
        // settings store.
        compose.await { settings.themePreference == AppThemePreference.DARK }
        assertEquals(AppThemePreference.DARK, app.container.authStore.loadSettings().themePreference)

        // A fresh activity must take the dark theme from stored settings when it is created. Its
        // getThemeResId is read by reflection, and isLightTheme defaults to true, so a missing
        // attribute fails the check.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(R.style.Theme_SolvoZo_Dark, ReflectionHelpers.callInstanceMethod<Int>(next, "getThemeResId"))
        val light = next.theme.obtainStyledAttributes(intArrayOf(android.R.attr.isLightTheme))
        assertFalse(light.getBoolean(0, true))
        light.recycle()
    }

    @Test
    fun languageStyleAndAssistantSettingsAreSaved() {
        openAccount()
        // Waits for the summary styles to arrive, since the "Detailed" option needs them.
        compose.await { app.container.sessionManager.state.value.availableStyles.isNotEmpty() }
        compose.scrollToAndClick("Default language: English")
        compose.scrollToAndClick("Polish")
        compose.awaitText("Default language: Polish")
        compose.scrollToAndClick("Post-meeting summary style")
        compose.scrollToAndClick("Detailed")
        // The first switch is "Automatic live insights".
        compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        compose.scrollToAndClick("Save assistant settings")
        // The stored language changing marks the save as done; only then are stored values read,
        // including the prompt and the switch toggled above.
        compose.await { settings.defaultLanguage == "pl" }

        val stored = app.container.authStore.loadSettings()
        assertEquals("pl", stored.defaultLanguage)
        assertEquals("detailed", stored.summaryStyleId)
        assertEquals("Detailed", stored.summaryStyleName)
        assertTrue(stored.summaryStylePrompt.startsWith("Write a detailed summary"))
        assertTrue(stored.meetingInsightsEnabled)
    }

    @Test
    fun linksLicencesAndKeyboardButtonsOpenWhatTheyName() {
        openAccount()
        val activity = shadowOf(compose.activity)
        // Each label must start a view intent for its exact address; nextStartedActivity takes the
        // intent off the queue, so every click is checked on its own.
        mapOf(
            "Privacy policy" to "https://www.vendor.example/privacy",
            "Terms of service" to "https://www.vendor.example/terms",
            "Help and support" to "https://www.vendor.example/contact",
            "Account deletion information" to "https://www.vendor.example/account-deletion",
        ).forEach { (label, url) ->
            compose.scrollToAndClick(label)
            val opened = activity.nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(Uri.parse(url), opened.data)
        }

        compose.scrollToAndClick("sherpa-onnx · Apache-2.0")
        // Reads the bundled licence text and waits for its first line to appear in the dialog,
        // which is then closed.
        val licence = compose.activity.assets.open("licenses/SHERPA_ONNX_APACHE_2.0.txt").bufferedReader().use { it.readText() }
        compose.awaitText(licence.trim().lineSequence().first().trim(), substring = true)
        compose.onNodeWithText("Close").performClick()

        compose.scrollToAndClick("Enable keyboard")
        // "Enable keyboard" opens the system input-method settings, while the chooser goes through
        // the input method manager and shows up as exactly one added count.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, activity.nextStartedActivity.action)
        val before = PickerRecordingInputMethodManager.pickerShown
        compose.scrollToAndClick("Choose SolvoZo keyboard")
        assertEquals(before + 1, PickerRecordingInputMethodManager.pickerShown)
    }
}
