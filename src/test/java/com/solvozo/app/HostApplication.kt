package com.solvozo.app

import androidx.startup.InitializationProvider
import org.robolectric.Robolectric

/**
 * The host's part of the app's start: Android creates the manifest's content providers (here androidx.startup's,
 * which initialises WorkManager) before Application.onCreate; Robolectric does not, so this does it first, points
 * the app at the backend stand-in (Host), and then runs SolvoZoApplication as it is. Named in robolectric.properties.
 */
class HostApplication : SolvoZoApplication() {
    override fun onCreate() {
        Host.prepare()
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
        super.onCreate()
    }
}
