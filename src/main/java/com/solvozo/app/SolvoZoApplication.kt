/*
 * Builds the AppContainer in onCreate, so reading container before onCreate throws because it is
 * lateinit.
 */
package com.solvozo.app

import android.app.Application

open class SolvoZoApplication : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
