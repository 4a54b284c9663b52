/*
 * Unit tests for the on-device speech model rules: device eligibility, which transcription route
 * may start, reconciling stored download state with the disk, file size and digest checks, catalog
 * pack validation, and the resumable downloader run against a local ModelHost. Each test gets its
 * own temporary directory and shares the catalog pack fetched by its id. The downloader tests rely
 * on one file layout: a download into m.bin keeps its progress in m.bin.partial and the host's
 * ETag in m.bin.etag, and both are gone once the download completes or fails its integrity checks.
 */
package com.solvozo.app

import java.io.File
import java.io.IOException
import java.nio.file.Files
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OnDeviceRulesTest {
    /**
     * JUnit builds a new instance for each test, so every test gets a fresh directory, and
     * tearDown deletes it afterwards.
     */
    private val dir = Files.createTempDirectory("on-device-rules").toFile()
    /**
     * The real catalog pack, used as the baseline that the validation and policy cases copy and
     * vary.
     */
    private val catalogPack = LocalSttCatalog.requirePack(LocalSttCatalog.NEMOTRON_560_MS_ID)

    @After
    fun tearDown() {
        dir.deleteRecursively()
    }

    @Test
    fun devicePolicyReportsOnlyTheFirstFailingCheckAndCountsDownloadedBytes() {
        // The pack stays fixed here, so each case varies only the ABI list, RAM, free storage and
        // bytes already downloaded.
        fun evaluate(abis: List<String>, ram: Long, storage: Long, downloaded: Long = 0L) =
            LocalSttDevicePolicy.evaluate(catalogPack, abis, ram, storage, downloaded)
        // This list passes the ABI check even though its first entry is x86_64, which the case
        // below shows is not enough on its own. So the check looks past the first ABI.
        val arm = listOf("x86_64", "arm64-v8a")
        val ram = catalogPack.minimumRamBytes
        // With zero bytes downloaded this is the full need for a fresh install. The cases below
        // sit exactly on it and one byte under it.
        val required = LocalSttDevicePolicy.requiredFreeBytes(catalogPack, 0L)

        assertEquals(1_498_648_440L, required)
        // Each case zeroes the inputs checked later, so a result can only come from the check
        // under test. This fixes the order as ABI first, then RAM, then storage.
        assertEquals(LocalSttEligibility.UnsupportedAbi, evaluate(listOf("armeabi-v7a", "x86_64"), 0L, 0L))
        // One byte under minimumRamBytes fails, while exactly the minimum passes in the next
        // cases.
        assertEquals(LocalSttEligibility.InsufficientMemory, evaluate(arm, ram - 1, 0L))
        assertEquals(LocalSttEligibility.InsufficientStorage, evaluate(arm, ram, required - 1))
        // Boundary case: free storage equal to the requirement is enough.
        assertEquals(LocalSttEligibility.Eligible, evaluate(arm, ram, required))
        // A partly downloaded pack needs only the rest; an overcounted download never lowers the need below install.
        assertEquals(LocalSttEligibility.Eligible, evaluate(arm, ram, required - 1_000, downloaded = 1_000))
        assertEquals(
            catalogPack.installedSizeBytes + LocalSttDevicePolicy.SAFETY_MARGIN_BYTES,
            LocalSttDevicePolicy.requiredFreeBytes(catalogPack, catalogPack.downloadSizeBytes * 2),
        )
    }

    @Test
    fun routePolicyGatesOnDeviceRecordingOnSignInThenModelReadiness() {
        // Maps a route, a sign-in flag and the model readiness to a start decision.
        fun decide(route: TranscriptionRoute, signedIn: Boolean, readiness: LocalSttReadiness) =
            TranscriptionRoutePolicy.evaluate(route, signedIn, readiness)
        val onDevice = TranscriptionRoute.ON_DEVICE

        // The cloud route ignores readiness, so NOT_INSTALLED still allows it when signed in.
        assertEquals(TranscriptionStartDecision.Allowed, decide(TranscriptionRoute.MANAGED_CLOUD, true, LocalSttReadiness.NOT_INSTALLED))
        assertEquals(TranscriptionStartDecision.SignInRequired, decide(TranscriptionRoute.MANAGED_CLOUD, false, LocalSttReadiness.READY))
        // On device, sign-in outranks readiness: a READY model still yields SignInRequired when
        // signed out.
        assertEquals(TranscriptionStartDecision.SignInRequired, decide(onDevice, false, LocalSttReadiness.READY))
        assertEquals(TranscriptionStartDecision.Allowed, decide(onDevice, true, LocalSttReadiness.READY))
        // Once signed in, each readiness other than READY maps to its own decision: downloading,
        // not installed or failed.
        assertEquals(TranscriptionStartDecision.ModelDownloadInProgress, decide(onDevice, true, LocalSttReadiness.DOWNLOADING))
        assertEquals(TranscriptionStartDecision.ModelDownloadRequired, decide(onDevice, true, LocalSttReadiness.NOT_INSTALLED))
        assertEquals(TranscriptionStartDecision.ModelRepairRequired, decide(onDevice, true, LocalSttReadiness.FAILED))
    }

    @Test
    fun downloadStateFollowsTheFilesOnDisk() {
        // A download caught midway. reconcile compares this stored status with whether the files
        // are installed.
        val downloading = LocalSttDownloadState(status = LocalSttDownloadStatus.DOWNLOADING, downloadedBytes = 10L)
        // Installed files win over the stored status: it becomes READY, with downloadedBytes
        // raised to totalBytes.
        val installed = LocalSttDownloadStatePolicy.reconcile(downloading, isInstalled = true)
        assertEquals(LocalSttDownloadStatus.READY, installed.status)
        assertEquals(installed.totalBytes, installed.downloadedBytes)

        // A state marked READY whose files are gone becomes FAILED with a repair prompt.
        val lost = LocalSttDownloadStatePolicy.reconcile(downloading.copy(status = LocalSttDownloadStatus.READY), isInstalled = false)
        assertEquals(LocalSttDownloadStatus.FAILED, lost.status)
        assertEquals("Repair the offline model before recording", lost.message)

        // An in-progress download with nothing installed comes back unchanged, keeping its byte
        // count.
        assertEquals(downloading, LocalSttDownloadStatePolicy.reconcile(downloading, isInstalled = false))
    }

    @Test
    fun fileVerifierChecksSizeThenDigest() {
        // Seeded random bytes give the same content on each run, and the artifact pins their size
        // and SHA-256.
        val bytes = Random(1).nextBytes(5_000)
        val artifact = LocalSttArtifact("m.bin", "https://x.test/m.bin", bytes.size.toLong(), ModelHost.sha256Hex(bytes))
        val file = File(dir, "m.bin")

        // With no file present, verify returns false rather than throwing.
        assertFalse(LocalSttFileVerifier.verify(file, artifact))
        file.writeBytes(bytes.copyOf(4_999))
        // One byte short fails on size alone.
        assertFalse(LocalSttFileVerifier.verify(file, artifact))
        // Same length with the first byte changed fails on the digest, so a matching size is not
        // enough.
        file.writeBytes(bytes.copyOf().also { it[0] = (it[0] + 1).toByte() })
        assertFalse(LocalSttFileVerifier.verify(file, artifact))
        file.writeBytes(bytes)
        assertTrue(LocalSttFileVerifier.verify(file, artifact))
        // Digest comparison ignores hex case: an uppercased pinned digest still matches.
        assertTrue(LocalSttFileVerifier.verify(file, artifact.copy(sha256 = artifact.sha256.uppercase())))
    }

    @Test
    fun modelPackValidationRejectsUnsafeOrUnpinnedArtifacts() {
        assertEquals(emptyList<String>(), catalogPack.validationErrors())
        val good = catalogPack.artifacts.first()
        // Each copied artifact breaks one rule. The second c.bin is valid by itself and only
        // repeats a name, and a downloadSizeBytes of 1 cannot equal the artifacts' total.
        val broken = catalogPack.copy(
            id = " ",
            downloadSizeBytes = 1L,
            artifacts = listOf(
                good.copy(fileName = "../escape"),
                good.copy(fileName = "a.bin", url = "http://x.test/a.bin"),
                good.copy(fileName = "b.bin", sizeBytes = 0L),
                good.copy(fileName = "c.bin", sha256 = "abc"),
                good.copy(fileName = "c.bin"),
            ),
        )
        // Errors come in a fixed order: the id first, then per-artifact problems in list order,
        // then repeated names, then the size total. A whitespace-only id counts as blank.
        assertEquals(
            listOf(
                "Model id is blank",
                "Artifact file name is not a plain file name: ../escape",
                "a.bin is not served over HTTPS",
                "b.bin has no pinned size",
                "c.bin has no valid SHA-256 digest",
                "Artifact file names repeat",
                "Download size does not match the artifact sizes",
            ),
            broken.validationErrors(),
        )
        // An empty artifact list reports both the missing artifacts and a size mismatch, since the
        // pack's download size no longer matches an empty total.
        assertEquals(listOf("Model has no artifacts", "Download size does not match the artifact sizes"),
            catalogPack.copy(artifacts = emptyList()).validationErrors())
    }

    @Test
    fun downloaderStartsOverWhenThePartialFileCannotBeAPrefix() {
        // ModelHost serves body under etag with the given status, and records each request's Range
        // and If-Range headers joined by a vertical bar.
        ModelHost(secure = false).use { host ->
            val old = Random(2).nextBytes(40_000)
            val new = Random(3).nextBytes(40_000)
            val destination = File(dir, "m.bin")
            val partial = File(dir, "m.bin.partial")
            val etag = File(dir, "m.bin.etag")
            host.body = new
            host.etag = "\"v2\""
            val artifact = LocalSttArtifact("m.bin", host.url, new.size.toLong(), ModelHost.sha256Hex(new))

            // Longer than the pinned size: dropped with its ETag, and nothing is resumed.
            partial.writeBytes(old + old)
            etag.writeText("\"v1\"")
            ResumableArtifactDownloader.download(artifact, destination, { false }, {})
            // A single request with neither Range nor If-Range shows that the oversized partial
            // was not resumed.
            assertEquals(listOf("null|null"), host.requests)
            assertTrue(new.contentEquals(destination.readBytes()))

            // The host's copy changed since the pause: If-Range gets the whole file, which replaces the old bytes.
            partial.writeBytes(old.copyOf(10_000))
            etag.writeText("\"v1\"")
            ResumableArtifactDownloader.download(artifact, destination, { false }, {})
            // The resume asks for bytes from 10,000 on, conditioned on the stored ETag. Because
            // the host's ETag differs, the whole body comes back.
            assertEquals("bytes=10000-|\"v1\"", host.requests.last())
            assertTrue(new.contentEquals(destination.readBytes()))
            // After the completed download, neither the partial file nor the ETag file remains.
            assertFalse(partial.exists() || etag.exists())
        }
    }

    @Test
    fun downloaderKeepsShortFilesForResumeAndDiscardsCorruptOnes() {
        ModelHost(secure = false).use { host ->
            val bytes = Random(4).nextBytes(30_000)
            val artifact = LocalSttArtifact("m.bin", host.url, bytes.size.toLong(), ModelHost.sha256Hex(bytes))
            val destination = File(dir, "m.bin")
            val partial = File(dir, "m.bin.partial")
            // Returns the thrown failure, or null on success, so each step can inspect the
            // exception's type and message.
            fun download() = runCatching { ResumableArtifactDownloader.download(artifact, destination, { false }, {}) }
                .exceptionOrNull()

            // The host serves only 12,000 of 30,000 bytes. This is a plain IOException, not an
            // integrity failure, and the partial file is kept for a later resume.
            host.body = bytes.copyOf(12_000)
            val short = download()
            assertTrue(short is IOException && short !is LocalSttIntegrityException)
            assertEquals(12_000L, partial.length())

            // The changed byte lies beyond the 12,000 already kept, so only the whole-file digest
            // can catch it. On that failure, both the partial and ETag files are deleted.
            host.body = bytes.copyOf().also { it[20_000] = (it[20_000] + 1).toByte() }
            assertEquals("Downloaded model file failed SHA-256 verification", (download() as LocalSttIntegrityException).message)
            assertFalse(partial.exists() || File(dir, "m.bin.etag").exists())

            // A body twice the pinned size is rejected as an integrity error.
            host.body = bytes + bytes
            assertEquals("Model file exceeded its pinned size", (download() as LocalSttIntegrityException).message)

            // A 404 surfaces with its status in the message and leaves no destination file.
            host.status = 404
            assertEquals("Model host returned HTTP 404", download()?.message)
            assertFalse(destination.exists())

            // Paused after the last chunk: the whole partial file is verified and moved, with no range past its end.
            host.status = 200
            host.body = bytes
            partial.writeBytes(bytes)
            // Null means the download ended without throwing.
            assertEquals(null, download())
            assertTrue(bytes.contentEquals(destination.readBytes()))
        }
    }
}
