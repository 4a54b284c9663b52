package com.solvozo.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.net.HttpURLConnection

/**
 * The host's part of running the app on the JVM (Robolectric), for the tests and the start driver:
 * the backend stand-in (stubs/backend) started once per JVM on 127.0.0.1 with the app pointed at it,
 * PATCH let through the JDK's HttpURLConnection (Android's accepts it), and screens drawn to PNG.
 */
object Host {
    /** The stand-in's base URL; a -Dsolvozo.backendUrl given to the run is used as it is. */
    val backendUrl: String by lazy {
        System.getProperty(SecureAuthStore.BACKEND_URL_PROPERTY) ?: startBackend().also {
            System.setProperty(SecureAuthStore.BACKEND_URL_PROPERTY, it)
        }
    }

    fun prepare(): String {
        allowHttpPatch()
        return backendUrl
    }

    private fun startBackend(): String {
        val process = ProcessBuilder("node", "stubs/backend/server.js")
            .redirectErrorStream(true)
            .apply {
                environment()["PORT"] = "0"
                environment()["FLUX_AUTO_STOP_SILENCE_MS"] = "3000"
                environment()["FLUX_SESSION_WARNING_SECONDS"] = "2"
            }
            .start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val reader = process.inputStream.bufferedReader()
        val output = mutableListOf<String>()
        val ready = generateSequence { reader.readLine() }.onEach { output += it }
            .firstOrNull { "listening on " in it }
            ?: error("the backend stand-in did not start (npm ci --prefix stubs/backend?): $output")
        Thread { reader.forEachLine { } }.apply { isDaemon = true }.start()
        return ready.substringAfter("listening on ").trim()
    }

    /** java.net.HttpURLConnection keeps its method list in a static final array; PATCH is added to it. */
    @Synchronized
    private fun allowHttpPatch() {
        val connectionClass = Class.forName("java.net.HttpURLConnection") // initialised before its static is read
        val field = connectionClass.getDeclaredField("methods")
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe")
            .apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        val base = unsafe.staticFieldBase(field)
        val offset = unsafe.staticFieldOffset(field)
        @Suppress("UNCHECKED_CAST")
        val methods = unsafe.getObject(base, offset) as Array<String>
        if ("PATCH" !in methods) unsafe.putObject(base, offset, methods + "PATCH")
    }

    fun screenshot(activity: Activity, name: String): File {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val dir = File(System.getProperty("screenshot.dir") ?: "target/screenshots").apply { mkdirs() }
        return File(dir, "$name.png").also { out ->
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}

/**
 * Waits until the condition holds while the main looper runs what background work (network, audio) posts to it;
 * Robolectric's looper only runs when the test thread idles it.
 */
fun androidx.compose.ui.test.junit4.ComposeTestRule.await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "condition not met in $timeoutMs ms" }
        Thread.sleep(20)
        waitForIdle()
    }
}

fun androidx.compose.ui.test.junit4.ComposeTestRule.awaitText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
    await(timeoutMs) {
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = substring), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()
    }

/** Clicks the clickable node showing this text: a tab, or a button outside a scrolling column. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.click(text: String) =
    onNode(androidx.compose.ui.test.hasText(text) and androidx.compose.ui.test.hasClickAction()).performClick()

/** Scrolls the clickable node showing this text into view, then clicks it. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.scrollToAndClick(text: String) =
    onNode(androidx.compose.ui.test.hasText(text) and androidx.compose.ui.test.hasClickAction()).performScrollTo().performClick()

/** From onboarding, a new account on the backend stand-in, made through the app's sign-in screen. */
fun androidx.compose.ui.test.junit4.AndroidComposeTestRule<*, MainActivity>.signUpThroughUi(
    email: String = "user${System.nanoTime()}@example.com",
    password: String = "correct horse",
): String {
    val app = activity.application as SolvoZoApplication
    onNode(androidx.compose.ui.test.hasText("Sign in or create an account")).performClick()
    awaitText("New to SolvoZo? Create an account")
    onNode(androidx.compose.ui.test.hasText("New to SolvoZo? Create an account")).performClick()
    onNode(androidx.compose.ui.test.hasSetTextAction() and androidx.compose.ui.test.hasText("Email")).performTextInput(email)
    onNode(androidx.compose.ui.test.hasSetTextAction() and androidx.compose.ui.test.hasText("Password")).performTextInput(password)
    click("Create account")
    await { app.container.sessionManager.state.value.userSession != null }
    return email
}
