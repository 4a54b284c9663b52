/*
 * Exercises the on-device speech path end to end: the Account screen choice on a device that
 * cannot run the model, the download worker against a local ModelHost, deleting a model, and the
 * streaming engine feeding a recording to the outbox sync worker. The download tests cover a
 * failed hash check, resuming by Range and pausing on cancel. Test packs go into LocalSttCatalog's
 * private map by reflection, since the worker finds packs only there. tearDown removes those
 * packs, closes the hosts and restores the default SSL socket factory that host(secure = true)
 * replaces. runWorker first opens a generation on the pack's operation gate and passes it to the
 * worker with the pack id.
 */
package com.solvozo.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class OnDeviceJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = ApplicationProvider.getApplicationContext<SolvoZoApplication>()
    /**
     * Ids of packs this test put into the catalog, removed in tearDown so other tests see only the
     * catalog's own packs.
     */
    private val registered = mutableListOf<String>()
    private val hosts = mutableListOf<ModelHost>()
    /**
     * Saved when the test class is created, so tearDown can restore it after host replaces it.
     */
    private val defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory()

    @After
    fun tearDown() {
        hosts.forEach(ModelHost::close)
        catalogPacks().keys.removeAll(registered)
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory)
    }

    @Test
    fun choosingOnDeviceOnTheAccountScreenShowsWhyThisDeviceCannotUseIt() {
        compose.signUpThroughUi()
        compose.click("Account")
        // Scrolls first because the option may be below the visible part of the Account screen.
        compose.onNodeWithText(TranscriptionRoute.ON_DEVICE.displayName).performScrollTo().performClick()
        compose.await { app.container.sessionManager.state.value.settings.transcriptionRoute == TranscriptionRoute.ON_DEVICE }
        compose.onNodeWithText("Speech is transcribed on this phone", substring = true).assertExists()
        // The choice must also be persisted in authStore, not only held in memory.
        assertEquals(TranscriptionRoute.ON_DEVICE, app.container.authStore.loadSettings().transcriptionRoute)

        compose.onNodeWithText("Download offline model").performScrollTo().performClick()
        compose.click("Capture")
        // On the Robolectric device the download stops at the device check: this message shows on
        // Capture and the status stays NOT_INSTALLED.
        compose.awaitText("This model requires a 64-bit ARM Android phone")
        assertEquals(LocalSttDownloadStatus.NOT_INSTALLED, app.container.sessionManager.state.value.localSttDownloadState.status)
    }

    @Test
    fun downloadWorkerResumesVerifiesAndInstallsAndReportsAFailure() {
        // A fixed seed keeps the 300,000 bytes the same on every run.
        val body = Random(7).nextBytes(300_000)
        // The served copy has byte 1000 raised by one, so its size matches but its SHA-256 differs
        // from the hash that packOf takes from the true body.
        val host = host(secure = true).apply { this.body = body.copyOf().also { it[1000] = (it[1000] + 1).toByte() } }
        val pack = register(ModelHost.packOf("encoder.int8.onnx" to body, url = host.url))
        allowStorage()

        // The bad hash fails the worker and leaves a FAILED state with the verification message.
        assertEquals(ListenableWorker.Result.failure(), runWorker(pack))
        val failed = manager().currentState(pack.id)
        assertEquals(LocalSttDownloadStatus.FAILED, failed.status)
        assertEquals("Downloaded model file failed SHA-256 verification", failed.message)

        // A run paused earlier left part of the file and its ETag; the next run asks for the rest only.
        host.body = body
        val staging = LocalSttModelFiles.stagingDirectory(app, pack)
        // The first 120,000 bytes and the host's current ETag, as a paused run leaves them, so the
        // host honours the Range below.
        File(staging, "encoder.int8.onnx.partial").writeBytes(body.copyOf(120_000))
        File(staging, "encoder.int8.onnx.etag").writeText(host.etag)
        // Cleared, so only the resumed run's requests are counted.
        host.requests.clear()
        assertEquals(ListenableWorker.Result.success(), runWorker(pack))

        // Exactly one request, for bytes 120000 onward with If-Range set to the ETag; the host
        // answers 206 with the remaining 180,000 bytes.
        assertEquals(listOf("bytes=120000-|${host.etag}"), host.requests)
        assertEquals(LocalSttDownloadStatus.READY, manager().currentState(pack.id).status)
        val installed = File(checkNotNull(manager().modelDirectory(pack.id)), "encoder.int8.onnx")
        assertTrue(body.contentEquals(installed.readBytes()))
        // Installing moves the files out and removes the staging directory.
        assertFalse(staging.exists())
    }

    @Test
    fun cancellingADownloadPausesItAndKeepsThePartialFileForResume() {
        val body = Random(9).nextBytes(400_000)
        // The host writes the first 50,000 bytes, flushes, then blocks until resume opens, so the
        // download is caught in the middle.
        val host = host(secure = true).apply { this.body = body; pauseAfter = 50_000 }
        val pack = register(ModelHost.packOf("tokens.txt" to body, url = host.url))
        allowStorage()

        // Runs on another thread because the worker blocks on the paused reply; runCatching keeps
        // whatever the run throws.
        val run = CompletableFuture.supplyAsync { runCatching { runWorker(pack) } }
        val partial = File(LocalSttModelFiles.stagingDirectory(app, pack), "tokens.txt.partial")
        // Waits until bytes reach the partial file, so the cancel lands during the download.
        compose.await { partial.length() > 0 }
        manager().cancelDownload(pack.id)
        // Releases the host's blocked reply, so the connection ends.
        host.resume.countDown()

        // The cancelled run ends by throwing CancellationException rather than returning a result.
        assertTrue(run.get(20, TimeUnit.SECONDS).exceptionOrNull() is CancellationException)
        val paused = manager().currentState(pack.id)
        // A pause is NOT_INSTALLED with a resume message; the partial file and its byte count stay
        // for the next run, and no model directory exists.
        assertEquals(LocalSttDownloadStatus.NOT_INSTALLED, paused.status)
        assertEquals("Download paused. Resume when ready.", paused.message)
        assertTrue(paused.downloadedBytes > 0)
        assertTrue(partial.isFile)
        assertNull(manager().modelDirectory(pack.id))
    }

    @Test
    fun deletingTheModelRemovesItsFilesAndState() {
        val body = Random(3).nextBytes(1_000)
        // The URL is never fetched: the file is put into staging by hand.
        val pack = register(ModelHost.packOf("joiner.int8.onnx" to body, url = "https://127.0.0.1/unused"))
        val staging = LocalSttModelFiles.stagingDirectory(app, pack).apply { mkdirs() }
        File(staging, "joiner.int8.onnx").writeBytes(body)
        // Prepare and then activate install the hand-placed staging file as a download would,
        // giving READY.
        LocalSttModelFiles.prepareVerifiedStaging(app, pack)
        LocalSttModelFiles.activatePreparedStaging(app, pack)
        assertEquals(LocalSttDownloadStatus.READY, manager().currentState(pack.id).status)
        // A fresh partial file, so deleting must also clear the staging directory.
        File(staging.apply { mkdirs() }, "joiner.int8.onnx.partial").writeBytes(body)

        manager().deleteModel(pack.id)

        assertNull(manager().modelDirectory(pack.id))
        assertFalse(LocalSttModelFiles.modelDirectory(app, pack).exists())
        assertFalse(staging.exists())
        assertEquals(LocalSttDownloadStatus.NOT_INSTALLED, manager().currentState(pack.id).status)
    }

    @Test
    fun onDeviceEngineDeliversPartialAndFinalTextAndTheRecordingSyncsFromTheOutboxPastOneBlockedForGood() {
        compose.signUpThroughUi()
        val updates = CopyOnWriteArrayList<Pair<String, Boolean>>()
        val engine = OnDeviceSttEngine(
            scope = CoroutineScope(SupervisorJob()),
            modelDirectory = File(app.noBackupFilesDir, "unverified-model"),
            sessionFactory = StandInRecognizerSession.Factory,
            onStarted = {},
            onTranscript = { text, isFinal, _ -> updates += text to isFinal },
            onError = { throw AssertionError(it) },
        )
        // 16,000 Hz matches the tone and the chunks below.
        engine.start("en", 16_000, persist = false, source = "test", title = null)
        // 0.5 s of speech, 0.9 s of silence (an endpoint), then 0.3 s of speech, in 100 ms chunks.
        (List(5) { tone() } + List(9) { ByteArray(3_200) } + List(3) { tone() }).forEach(engine::sendAudio)
        // Returns true once the final transcript has arrived after stop.
        assertTrue(runBlocking { engine.stopAndAwaitFinalTranscript() })

        // Two final texts: the 0.5 s of tone closed by the endpoint in the silence, and the last
        // 0.3 s from finish.
        assertEquals(listOf("[voice 0.50s]", "[voice 0.30s]"), updates.filter { it.second }.map { it.first })
        // The first update is partial and covers one chunk: 1,600 samples at 16,000 Hz is 0.10 s.
        assertEquals("[voice 0.10s]" to false, updates.first())

        val session = checkNotNull(app.container.authStore.loadSession())
        // "[voice 0.50s] [voice 0.30s]", the final texts joined with one space.
        val transcript = updates.filter { it.second }.joinToString(" ") { it.first }
        val now = System.currentTimeMillis()
        val recording = PendingLocalRecording(
            userId = session.userId, mode = RecordingMode.MEETING, title = "Offline meeting", language = "en",
            transcript = transcript, summary = null, insights = emptyList(),
            saveRequestId = UUID.randomUUID().toString(), startedAtMs = now - 2_000, updatedAtMs = now, durationSeconds = 2,
        )
        // Queued first, a recording the backend rejects for good (its transcript is blank) is blocked, not retried.
        val rejected = recording.copy(localId = UUID.randomUUID().toString(), transcript = " ", startedAtMs = now - 3_000)
        LocalRecordingOutbox(app).upsert(recording)
        LocalRecordingOutbox(app).upsert(rejected)
        // Runs the sync worker once, directly, with the signed-in session saved in authStore.
        val synced = runBlocking { TestListenableWorkerBuilder<LocalRecordingSyncWorker>(app).build().doWork() }

        // The worker still succeeds although one recording was rejected.
        assertEquals(ListenableWorker.Result.success(), synced)
        val left = LocalRecordingOutbox(app).allForUser(session.userId)
        // The synced recording is gone from the outbox; the rejected one stays, blocked with the
        // HTTP status as its reason.
        assertEquals(listOf(rejected.localId to "could not sync (HTTP 400)"), left.map { it.localId to it.syncBlockedReason })
        val page = runBlocking { BackendClient().listTranscriptions(Host.backendUrl, session.accessToken) }
        // The synced meeting is on the backend with the transcript in its content.
        assertTrue(page.items.any { it.title == "Offline meeting" && transcript in it.content })
    }

    private fun manager() = LocalSttModelManager(app)

    private fun runWorker(pack: LocalSttModelPack): ListenableWorker.Result {
        // Opens a generation for the pack with an empty block; the worker takes it as input
        // together with the pack id.
        val generation = LocalSttOperationCoordinator.gate(app, pack).begin {}
        val worker = TestListenableWorkerBuilder<LocalSttModelDownloadWorker>(app)
            .setInputData(
                workDataOf(
                    LocalSttModelDownloadWorker.KEY_MODEL_ID to pack.id,
                    LocalSttModelDownloadWorker.KEY_GENERATION to generation,
                ),
            )
            .build()
        // doWork is a suspend function, so runBlocking holds the caller until the worker ends.
        return runBlocking { worker.doWork() }
    }

    /** Robolectric reports no free storage; the download needs some. */
    private fun allowStorage() = ShadowStatFs.registerStats(app.noBackupFilesDir.absolutePath, 1 shl 20, 1 shl 20, 1 shl 20)

    /**
     * With secure set, HttpsURLConnection gets the socket factory of ModelHost.tls so it trusts
     * the host's self-signed certificate; tearDown puts the old one back.
     */
    private fun host(secure: Boolean) = ModelHost(secure).also {
        hosts += it
        if (secure) HttpsURLConnection.setDefaultSSLSocketFactory(ModelHost.tls.socketFactory)
    }

    /** The worker finds packs through the catalog only: the test's pack is added next to the real one. */
    private fun register(pack: LocalSttModelPack) = pack.also {
        // A pack must pass its own validation before it goes into the catalog.
        assertEquals(emptyList<String>(), it.validationErrors())
        catalogPacks()[it.id] = it
        registered += it.id
    }

    /**
     * packs is a static field, hence get(null); a pack added here is visible to every lookup in
     * the catalog.
     */
    @Suppress("UNCHECKED_CAST")
    private fun catalogPacks() = LocalSttCatalog::class.java.getDeclaredField("packs")
        .apply { isAccessible = true }.get(null) as MutableMap<String, LocalSttModelPack>

    /**
     * 100 ms of a 440 Hz tone: 1,600 16-bit samples at 16,000 Hz, 3,200 bytes in little-endian
     * order.
     */
    private fun tone() = ByteArray(3_200).also { bytes ->
        for (index in 0 until 1_600) {
            val sample = (sin(index * 2 * Math.PI * 440 / 16_000) * 10_000).toInt()
            // Low byte first, then the high byte from the shift, as the engine's PCM16 input
            // expects.
            bytes[index * 2] = sample.toByte()
            bytes[index * 2 + 1] = (sample shr 8).toByte()
        }
    }
}

/**
 * A model host on 127.0.0.1 (HTTPS when secure: packs accept only https URLs) serving [body] chunked with its ETag.
 * It honours Range when If-Range is absent or matches (416 past the end), records each request's Range and If-Range, and can hold the
 * reply after [pauseAfter] bytes until [resume] opens.
 */
internal class ModelHost(secure: Boolean) : AutoCloseable {
    /**
     * Volatile because the test thread changes body and etag while the server's thread reads them.
     */
    @Volatile var body = ByteArray(0)
    @Volatile var etag = "\"v1\""
    /**
     * Any other value is sent as that status with no body.
     */
    @Volatile var status = 200
    /**
     * Null sends the whole reply at once; a number holds the reply after that many bytes until
     * resume opens.
     */
    @Volatile var pauseAfter: Int? = null
    /**
     * Single use; close counts it down so a handler still waiting ends.
     */
    val resume = CountDownLatch(1)
    /**
     * One "Range|If-Range" entry per request, with "null" for a missing header, e.g.
     * "bytes=120000-|\"v1\"".
     */
    val requests = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, read back for url.
     */
    private val server: HttpServer =
        (if (secure) HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { httpsConfigurator = HttpsConfigurator(tls) }
        else HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0))
            .apply { createContext("/", ::serve); start() }
    val url = "${if (secure) "https" else "http"}://127.0.0.1:${server.address.port}/model"

    private fun serve(exchange: HttpExchange) {
        try {
            val range = exchange.requestHeaders.getFirst("Range")
            val ifRange = exchange.requestHeaders.getFirst("If-Range")
            requests += "$range|$ifRange"
            if (status != 200) return exchange.sendResponseHeaders(status, -1)
            // Range is honoured only when If-Range is absent or equals the current ETag; otherwise
            // start is 0 and the full body goes out with 200. Only the "bytes=N-" form is parsed.
            val start = range?.takeIf { ifRange == null || ifRange == etag }
                ?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            // A start at or past the end is answered with 416; a start of 0 on an empty body is
            // still a 200.
            if (start >= body.size && start > 0) return exchange.sendResponseHeaders(416, -1)
            exchange.responseHeaders.add("ETag", etag)
            // Length 0 makes the reply chunked; 206 is used whenever the reply starts past byte 0.
            exchange.sendResponseHeaders(if (start > 0) 206 else 200, 0)
            // Bytes to write before the pause, counted from start. Example: a 400,000-byte body
            // from 0 with pauseAfter 50,000 writes 50,000, waits, then writes 350,000; without
            // pauseAfter the second write is empty.
            val pause = pauseAfter ?: (body.size - start)
            exchange.responseBody.write(body, start, pause)
            exchange.responseBody.flush()
            resume.takeIf { pauseAfter != null }?.await(20, TimeUnit.SECONDS)
            exchange.responseBody.write(body, start + pause, body.size - start - pause)
        } finally {
            // Closing in finally ends the exchange even when a write throws, for example after the
            // client has gone.
            exchange.close()
        }
    }

    override fun close() {
        // Opens the latch before stopping, so a handler blocked in serve can finish.
        resume.countDown()
        server.stop(0)
    }

    companion object {
        /**
         * Lowercase hex, two digits per byte, as the artifacts' hashes are compared.
         */
        fun sha256Hex(bytes: ByteArray) =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** A pack of the given files, each served by the host at [url]. */
        fun packOf(vararg files: Pair<String, ByteArray>, url: String) = LocalSttModelPack(
            id = "test-pack-${UUID.randomUUID()}",
            displayName = "Test pack",
            engine = LocalSttEngineKind.SHERPA_ONNX,
            engineVersion = "test",
            supportedLanguages = setOf("en"),
            installedSizeBytes = files.sumOf { it.second.size.toLong() },
            downloadSizeBytes = files.sumOf { it.second.size.toLong() },
            minimumRamBytes = 0L,
            licenseName = "test",
            licenseUrl = "https://127.0.0.1/license",
            artifacts = files.map { (name, bytes) -> LocalSttArtifact(name, "$url?$name", bytes.size.toLong(), sha256Hex(bytes)) },
        )

        /** A self-signed certificate for 127.0.0.1, made with the JDK's keytool, trusted by the client side. */
        val tls: SSLContext by lazy {
            // Deleted at once: only the path is wanted, and keytool writes the store there.
            val store = File.createTempFile("model-host", ".p12").apply { delete(); deleteOnExit() }
            val password = "model-host"
            val keytool = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "host",
                "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.path, "-storepass", password,
            ).redirectErrorStream(true).start()
            // A non-zero exit fails with keytool's output, stderr merged into it.
            check(keytool.waitFor() == 0) { keytool.inputStream.bufferedReader().readText() }
            val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password.toCharArray()) } }
            // All of TLS from one provider: Robolectric installs Conscrypt first, and the JDK's own TLS fails beside it.
            SSLContext.getInstance("TLS").apply {
                // The same store serves as key and trust material, so the client trusts this one
                // certificate; provider is this SSLContext's own, as the comment above requires.
                init(
                    KeyManagerFactory.getInstance("PKIX", provider).apply { init(keys, password.toCharArray()) }.keyManagers,
                    TrustManagerFactory.getInstance("PKIX", provider).apply { init(keys) }.trustManagers,
                    null,
                )
            }
        }
    }
}

/**
 * SherpaNemotronSession refuses every model file made here (it checks the catalog's pinned hashes), so the engine
 * gets this session: the same calls on the sherpa-onnx recognizer stand-in, final text at its endpoints.
 */
private class StandInRecognizerSession : StreamingRecognizerSession {
    /**
     * Built with a default config; Factory ignores the model directory and language it is given.
     */
    private val recognizer = OnlineRecognizer(config = OnlineRecognizerConfig())
    private val stream = recognizer.createStream()

    /**
     * Returns one update per chunk: partial text while no endpoint is seen, final text at an
     * endpoint.
     */
    override fun acceptPcm16(bytes: ByteArray): List<RecognitionUpdate> {
        stream.acceptWaveform(pcm16LittleEndianToFloat(bytes), 16_000)
        // Decodes every frame that is ready before reading the text, so the result covers all
        // audio accepted so far.
        while (recognizer.isReady(stream)) recognizer.decode(stream)
        val text = recognizer.getResult(stream).text
        if (!recognizer.isEndpoint(stream)) return listOf(RecognitionUpdate(text, isFinal = false))
        // Reset after reading the text, so the next segment starts empty and each final text
        // covers one segment only.
        recognizer.reset(stream)
        return listOf(RecognitionUpdate(text, isFinal = true))
    }

    /**
     * Marks the input as ended and decodes what remains; the result is always final, even when its
     * text is empty.
     */
    override fun finish(): List<RecognitionUpdate> {
        stream.inputFinished()
        while (recognizer.isReady(stream)) recognizer.decode(stream)
        return listOf(RecognitionUpdate(recognizer.getResult(stream).text, isFinal = true))
    }

    override fun release() {
        // The stream is released before the recognizer that created it.
        stream.release()
        recognizer.release()
    }

    object Factory : StreamingRecognizerSessionFactory {
        override fun create(modelDirectory: File, language: String) = StandInRecognizerSession()
    }
}
