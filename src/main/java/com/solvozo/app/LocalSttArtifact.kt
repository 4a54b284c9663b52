/*
 * Holds one downloadable file's name, URL, byte size and SHA-256 digest.
 */
package com.solvozo.app

data class LocalSttArtifact(
    val fileName: String,
    val url: String,
    val sizeBytes: Long,
    val sha256: String,
)
