/*
 * Checks a fresh start under Robolectric. The app opens on onboarding, and leaving it for the
 * sign-in screen saves onboarding as completed in authStore. Registering through the UI signs the
 * new email in and shows Notes.
 */
package com.solvozo.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnOnboardingThenSignInScreen() {
        compose.onNodeWithText("Capture the room. Keep the follow-up.").assertExists()
        compose.onNodeWithText("Sign in or create an account").performClick()
        compose.awaitText("Forgot password?")
        compose.onNodeWithText("Continue with Google").assertExists()
        // Leaving onboarding must already have saved it as completed.
        assertEquals(true, (compose.activity.application as SolvoZoApplication).container.authStore.loadOnboardingCompleted())
    }

    @Test
    fun registerOpensTheSignedInApp() {
        val email = compose.signUpThroughUi()
        // Reading state.value once is enough, because signUpThroughUi returns only after a session
        // exists.
        val state = (compose.activity.application as SolvoZoApplication).container.sessionManager.state.value
        assertEquals(email, state.userSession?.email)
        compose.awaitText("Notes")
    }
}
