/*
 * A single-method interface, so a lambda can create sessions.
 */
package com.solvozo.app

import java.io.File

fun interface StreamingRecognizerSessionFactory {
    fun create(modelDirectory: File, language: String): StreamingRecognizerSession
}
