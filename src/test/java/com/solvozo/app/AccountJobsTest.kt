/*
 * Runs MainActivity under Robolectric against the local backend that Host starts, and checks email
 * sign-in, a wrong password, forgot password, token refresh, log out, account deletion and Google
 * sign-in. Tests read the outcome from app.container: the sessionManager's state and what
 * authStore has saved. They wait with await or awaitText because network work only reaches the UI
 * once the test idles the main looper. statusWith checks a token on the backend directly, without
 * going through the UI.
 */
package com.solvozo.app

import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The account jobs from MainActivity against the backend stand-in (register is in AppStartTest). */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Getters, so every use reads the current application and session state rather than a value
     * captured when the test started.
     */
    private val app get() = compose.activity.application as SolvoZoApplication
    private val session get() = app.container.sessionManager.state.value.userSession

    private fun openSignIn() {
        compose.onNodeWithText("Sign in or create an account").performClick()
        compose.awaitText("Forgot password?")
    }

    /** An account made at the stand-in itself, then the sign-in form filled and sent. */
    private fun signInToNewAccount(password: String): String {
        // nanoTime keeps each email unique, since one backend process serves every test in the JVM
        // and a reused email could already be registered.
        val email = "user${System.nanoTime()}@example.com"
        // The account is always created with "correct horse", so passing any other password makes
        // the sign-in that follows fail.
        runBlocking { app.container.backendClient.register(Host.backendUrl, email, "correct horse") }
        openSignIn()
        compose.onNode(hasSetTextAction() and hasText("Email")).performTextInput(email)
        compose.onNode(hasSetTextAction() and hasText("Password")).performTextInput(password)
        compose.click("Sign in")
        return email
    }

    /** The status of an authenticated call made with this access token. */
    private fun statusWith(accessToken: String): Int? = runBlocking {
        // A successful listNotes maps to 200 and a BackendRequestException maps to its status
        // code; any other failure gives null.
        runCatching { app.container.backendClient.listNotes(Host.backendUrl, accessToken) }
            .fold({ 200 }, { (it as? BackendRequestException)?.statusCode })
    }

    @Test
    fun signInWithEmail() {
        val email = signInToNewAccount("correct horse")
        // Sign-in finishes in the background, so the session can only be checked once it appears.
        compose.await { session != null }
        assertEquals(email, session?.email)
        // The session in memory must match the one authStore saved.
        assertEquals(session, app.container.authStore.loadSession())
        compose.awaitText("Notes")
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        signInToNewAccount("wrong horse")
        // The message text comes from the server's reply, and no session may be created.
        compose.awaitText("Invalid email or password")
        assertNull(session)
    }

    @Test
    fun forgotPasswordShowsTheServersAnswer() {
        openSignIn()
        compose.onNodeWithText("Forgot password?").performScrollTo().performClick()
        compose.onNode(hasSetTextAction() and hasText("Email")).performTextInput("someone@example.com")
        compose.onNodeWithText("Send reset link").performClick()
        compose.awaitText("If an account exists for someone@example.com, a password reset link has been sent.")
    }

    @Test
    fun aRejectedAccessTokenIsRefreshedAndTheCallRetried() {
        compose.signUpThroughUi()
        val signedIn = session!!
        // Only the access token is replaced with one the backend rejects; the refresh token stays
        // valid, so a refresh can succeed.
        app.container.authStore.saveSession(signedIn.copy(accessToken = "no-longer-accepted"))
        compose.click("Notes")
        val state = app.container.sessionManager.state
        // Both conditions are needed: the saved token has changed, and the notes load has also
        // finished, so notesError is final.
        compose.await { app.container.authStore.loadSession()?.accessToken != "no-longer-accepted" && !state.value.notesLoading }
        assertNull(state.value.notesError)
        val refreshed = app.container.authStore.loadSession()!!
        // The refresh also issues a new refresh token, so it must differ from the one used at
        // sign-up.
        assertNotEquals(signedIn.refreshToken, refreshed.refreshToken)
        assertEquals(refreshed, session)
        // The access token from the refresh is accepted by the backend.
        assertEquals(200, statusWith(refreshed.accessToken))
    }

    @Test
    fun logOutRevokesTheSessionAndReturnsToSignIn() {
        compose.signUpThroughUi()
        val signedIn = session!!
        compose.click("Account")
        compose.onNodeWithText("Log out").performScrollTo().performClick()
        compose.awaitText("Signed out")
        assertNull(app.container.authStore.loadSession())
        // The old access token is polled until the backend answers 401, since revocation happens
        // in the background.
        compose.await { statusWith(signedIn.accessToken) == 401 }
    }

    @Test
    fun deleteAccountAfterTypingDelete() {
        val email = compose.signUpThroughUi()
        compose.click("Account")
        compose.scrollToAndClick("Delete account")
        // The dialog deletes nothing until the confirmation field holds exactly DELETE.
        compose.onNode(hasSetTextAction() and hasText("Confirmation")).performTextInput("DELETE")
        // "Delete account" is also the label of the Account screen button, so the node is limited
        // to the one inside the dialog.
        compose.onNode(hasText("Delete account") and hasAnyAncestor(isDialog())).performClick()
        compose.awaitText("Your account and its data have been deleted.")
        assertNull(session)
        val login = runBlocking { runCatching { app.container.backendClient.login(Host.backendUrl, email, "correct horse") } }
        // Logging in with the original password must now fail with 401; if login succeeded,
        // exceptionOrNull is null and the cast fails the test.
        assertEquals(401, (login.exceptionOrNull() as BackendRequestException).statusCode)
    }

    @Test
    fun googleSignInOpensTheStandInAndItsCallbackFailsTheHiddenCheck() {
        openSignIn()
        compose.onNodeWithText("Continue with Google").performClick()
        // Robolectric records the started browser intent instead of opening it; its data is the
        // sign-in URL.
        val url = shadowOf(compose.activity).nextStartedActivity.dataString!!
        assertTrue(url, url.startsWith("${Host.backendUrl}/auth/v2/google?state=v2.mobile."))
        val callback = (URL(url).openConnection() as HttpURLConnection).run {
            // Redirects are not followed, so the 302 and its Location header can be read directly.
            instanceFollowRedirects = false
            assertEquals(302, responseCode)
            getHeaderField("Location")
        }
        assertTrue(callback, callback.startsWith("solvozo://auth/callback?code="))
        // The redirect opens MainActivity with the callback, as the browser does.
        val redirect = Intent(Intent.ACTION_VIEW, Uri.parse(callback)).setClass(compose.activity, MainActivity::class.java)
        // A second MainActivity receives the callback as a VIEW intent; use closes that scenario
        // when the block ends.
        ActivityScenario.launch<MainActivity>(redirect).use {
            compose.awaitText("Google sign-in response could not be verified")
        }
        // The rejected callback must leave the app signed out.
        assertNull(session)
    }
}
