/*
 * Builds a SherpaNemotronSession for each model directory and language it is given.
 */
package com.solvozo.app

import java.io.File

object SherpaNemotronSessionFactory : StreamingRecognizerSessionFactory {
    override fun create(modelDirectory: File, language: String): StreamingRecognizerSession =
        SherpaNemotronSession(modelDirectory, language)
}
