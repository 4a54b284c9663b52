/*
 * Downloads a pinned artifact into a sibling ".partial" file. When bytes already exist it resumes
 * with an HTTP Range request, and it sends the stored ETag as If-Range so a changed resource
 * restarts from zero. Bytes are streamed with a pause check and a size cap, then
 * LocalSttFileVerifier checks the file before it is atomically moved over the destination. The
 * ".etag" file carries state between runs and is deleted after a successful move or when a
 * full-size file fails verification.
 */
package com.solvozo.app

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CancellationException

object ResumableArtifactDownloader {
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun download(
        artifact: LocalSttArtifact,
        destination: File,
        shouldStop: () -> Boolean,
        onProgress: (Long) -> Unit
    ) {
        val partial = File(destination.parentFile, "${destination.name}.partial")
        val etagFile = File(destination.parentFile, "${destination.name}.etag")
        // A partial file larger than the pinned size cannot be a prefix of the artifact, so both
        // files are discarded and the download starts over.
        if (partial.length() > artifact.sizeBytes) {
            partial.delete()
            etagFile.delete()
        }
        var downloaded = if (partial.isFile) partial.length() else 0L
        // A partial file already at the pinned size needs no request (a range past its end gets
        // HTTP 416); it goes straight to verification.
        if (downloaded < artifact.sizeBytes) {
            val connection = (URI.create(artifact.url).toURL().openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = true
                connectTimeout = 20_000
                readTimeout = 30_000
                requestMethod = "GET"
                setRequestProperty("Accept-Encoding", "identity")
                if (downloaded > 0L) {
                    setRequestProperty("Range", "bytes=$downloaded-")
                    // A missing or blank ETag still sends Range, only without If-Range.
                    val tag = etagFile.takeIf { it.isFile }?.readText()?.trim()?.ifBlank { null }
                    if (tag != null) setRequestProperty("If-Range", tag)
                }
            }
            try {
                val status = connection.responseCode
                // Only append to the partial file when a range was requested and the server honoured it
                val resumed = downloaded > 0L && status == HttpURLConnection.HTTP_PARTIAL
                if (status != HttpURLConnection.HTTP_PARTIAL && status != HttpURLConnection.HTTP_OK) {
                    throw IOException("Model host returned HTTP $status")
                }
                // A 200 reply, or any reply when no range was sent, carries the body from byte
                // zero. For example, a 40 MB partial answered with 200 because the ETag changed
                // restarts at 0 and overwrites the file.
                if (!resumed) {
                    partial.delete()
                    downloaded = 0L
                }
                // The ETag is saved before streaming so an interrupted run can resume against this
                // same version.
                connection.getHeaderField("ETag")?.takeIf { it.isNotBlank() }?.let(etagFile::writeText)
                partial.parentFile?.mkdirs()
                connection.inputStream.use { input ->
                    FileOutputStream(partial, resumed).use { output ->
                        val buffer = ByteArray(256 * 1024)
                        while (true) {
                            // Checked before each read, so a pause keeps the bytes already written
                            // for the next call to resume.
                            if (shouldStop()) throw CancellationException("Model download paused")
                            val read = input.read(buffer)
                            if (read < 0) break
                            downloaded += read
                            // Checked before writing, so the partial file never grows past the
                            // pinned size.
                            if (downloaded > artifact.sizeBytes) {
                                throw LocalSttIntegrityException("Model file exceeded its pinned size")
                            }
                            output.write(buffer, 0, read)
                            onProgress(downloaded)
                        }
                        output.fd.sync()
                    }
                }
            } finally {
                connection.disconnect()
            }
        }
        if (!LocalSttFileVerifier.verify(partial, artifact)) {
            // A full-size file with a bad hash cannot be repaired by resuming, so both files are
            // deleted. A shorter file is kept for the next attempt.
            if (partial.length() == artifact.sizeBytes) {
                partial.delete()
                etagFile.delete()
                throw LocalSttIntegrityException("Downloaded model file failed SHA-256 verification")
            }
            throw IOException("Model download ended before the pinned size")
        }
        Files.move(
            partial.toPath(),
            destination.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE
        )
        etagFile.delete()
    }
}
