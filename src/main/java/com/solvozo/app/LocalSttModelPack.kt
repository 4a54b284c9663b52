package com.solvozo.app

/**
 * A downloadable on-device speech model: its files, what it needs of the device and its licence.
 */
data class LocalSttModelPack(
    val id: String,
    val displayName: String,
    val engine: LocalSttEngineKind,
    val engineVersion: String,
    val supportedLanguages: Set<String>,
    val installedSizeBytes: Long,
    val downloadSizeBytes: Long,
    val minimumRamBytes: Long,
    val licenseName: String,
    val licenseUrl: String,
    val artifacts: List<LocalSttArtifact>,
) {
    /**
     * Empty for a usable pack. File names must stay inside the model directory, and the download
     * size must equal the sum of the pinned artifact sizes.
     */
    fun validationErrors(): List<String> = buildList {
        if (id.isBlank()) add("Model id is blank")
        if (artifacts.isEmpty()) add("Model has no artifacts")
        artifacts.forEach { artifact ->
            val name = artifact.fileName
            if (name.isBlank() || name == "." || name == ".." || '/' in name || '\\' in name) {
                add("Artifact file name is not a plain file name: $name")
            }
            if (!artifact.url.startsWith("https://")) add("$name is not served over HTTPS")
            if (artifact.sizeBytes <= 0L) add("$name has no pinned size")
            if (!SHA256_HEX.matches(artifact.sha256)) add("$name has no valid SHA-256 digest")
        }
        if (artifacts.map { it.fileName }.toSet().size != artifacts.size) add("Artifact file names repeat")
        if (downloadSizeBytes != artifacts.sumOf { it.sizeBytes }) {
            add("Download size does not match the artifact sizes")
        }
    }

    private companion object {
        val SHA256_HEX = Regex("[0-9a-fA-F]{64}")
    }
}
