package com.solvozo.app

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The start driver (README): Robolectric builds the manifest's SolvoZoApplication and MainActivity, runs
 * them against the backend stand-in, and writes what the screen shows to target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        println("backend stand-in: ${Host.backendUrl}")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val png = Host.screenshot(activity, "start")
        println("first screen: $png")
        assertTrue(activity.application is SolvoZoApplication && png.length() > 0)
    }
}
