/*
 * Lays out, per model pack, a model directory and a staging directory under the app's no-backup
 * files directory, and moves a finished download from one to the other. Downloaded files land in
 * staging. prepareVerifiedStaging checks each artifact and then writes a marker file holding a
 * fingerprint of the pack. activatePreparedStaging accepts staging only if that marker matches,
 * then moves the whole directory over the model directory. isInstalled reads the moved marker
 * back, so prepare must run before activate.
 */
package com.solvozo.app

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object LocalSttModelFiles {
    private const val ROOT = "local-stt"
    private const val VERIFIED_MARKER = ".verified-v1"

    fun modelDirectory(context: Context, pack: LocalSttModelPack): File =
        File(File(context.noBackupFilesDir, "$ROOT/models"), pack.id)

    fun stagingDirectory(context: Context, pack: LocalSttModelPack): File =
        File(File(context.noBackupFilesDir, "$ROOT/staging"), pack.id)

    /**
     * Sums the sizes of staged files, skipping .etag sidecars, and caps the total at the pack
     * size: 600 MB staged for a 500 MB pack reports 500 MB. A missing staging directory yields 0.
     */
    fun downloadedBytes(context: Context, pack: LocalSttModelPack): Long =
        stagingDirectory(context, pack).walkTopDown()
            .filter { it.isFile && !it.name.endsWith(".etag") }
            .sumOf { it.length() }
            .coerceAtMost(pack.downloadSizeBytes)

    /**
     * No hashes are recomputed here; only the marker text and each artifact's byte length are
     * compared. A pack whose id, engine version or artifact list changes no longer matches its old
     * marker, so it reads as not installed.
     */
    fun isInstalled(context: Context, pack: LocalSttModelPack): Boolean {
        val directory = modelDirectory(context, pack)
        return File(directory, VERIFIED_MARKER).let {
            it.isFile && it.readText() == markerContents(pack)
        } && pack.artifacts.all { artifact ->
            val file = File(directory, artifact.fileName)
            file.isFile && file.length() == artifact.sizeBytes
        }
    }

    fun prepareVerifiedStaging(context: Context, pack: LocalSttModelPack) {
        val staging = stagingDirectory(context, pack)
        pack.artifacts.forEach { artifact ->
            val file = File(staging, artifact.fileName)
            if (!LocalSttFileVerifier.verify(file, artifact)) {
                throw LocalSttIntegrityException("${artifact.fileName} is not a verified model file")
            }
        }
        // The marker is written only after every artifact passes; the first failure throws before
        // any marker exists. The sync forces the marker to disk before activation depends on it.
        FileOutputStream(File(staging, VERIFIED_MARKER)).use { output ->
            output.write(markerContents(pack).toByteArray(Charsets.UTF_8))
            output.fd.sync()
        }
    }

    fun activatePreparedStaging(context: Context, pack: LocalSttModelPack) {
        val staging = stagingDirectory(context, pack)
        val marker = File(staging, VERIFIED_MARKER)
        // Fails with IllegalArgumentException when preparation never completed or was done for
        // different pack contents.
        require(marker.isFile && marker.readText() == markerContents(pack)) {
            "Prepared model marker is missing or invalid"
        }
        val target = modelDirectory(context, pack)
        // Clears any earlier install so the move lands on an empty path; from here until the move
        // finishes, no installed copy exists.
        if (target.exists()) target.deleteRecursively()
        target.parentFile?.mkdirs()
        try {
            Files.move(
                staging.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: IOException) {
            // Fall back to a plain rename when an atomic move is not supported.
            if (!staging.renameTo(target)) {
                throw IOException("Could not activate the verified model")
            }
        }
    }

    /**
     * Builds the id line, the engine version line, then one "name:size:sha256" line per artifact
     * in catalog order.
     */
    private fun markerContents(pack: LocalSttModelPack): String = buildString {
        append(pack.id).append('\n')
        append(pack.engineVersion).append('\n')
        pack.artifacts.forEach { artifact ->
            append(artifact.fileName).append(':')
                .append(artifact.sizeBytes).append(':')
                .append(artifact.sha256).append('\n')
        }
    }
}
