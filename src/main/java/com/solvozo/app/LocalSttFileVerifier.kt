/*
 * Checks a downloaded file against an artifact's expected size and SHA-256 digest, returning false
 * on any mismatch.
 */
package com.solvozo.app

import java.io.File
import java.security.MessageDigest

object LocalSttFileVerifier {
    fun verify(file: File, artifact: LocalSttArtifact): Boolean {
        // Size is checked first, so a missing or wrong-length file is never hashed.
        if (!file.isFile || file.length() != artifact.sizeBytes) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each digest byte becomes two lowercase hex characters, giving 64 characters to compare
        // with the lowercased expected digest.
        val actual = digest.digest().joinToString(separator = "") { "%02x".format(it) }
        // Constant-time comparison of the lowercase hex digests
        return MessageDigest.isEqual(
            actual.toByteArray(),
            artifact.sha256.lowercase().toByteArray(),
        )
    }
}
