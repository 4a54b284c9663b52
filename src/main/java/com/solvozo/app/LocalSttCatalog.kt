/*
 * Holds the fixed catalog of on-device speech model packs and serves lookups by id. The single
 * pack downloads from a base URL pinned to one revision and lists four artifacts, each with its
 * expected size and SHA-256 digest. Packs are indexed by id. findPack and requirePack only hand
 * out a pack whose validationErrors() comes back empty.
 */
package com.solvozo.app

object LocalSttCatalog {
    const val NEMOTRON_560_MS_ID = "nemotron-3_5-streaming-0_6b-560ms-int8-v1"
    /**
     * Pinning the base URL to one revision keeps the served files matching the sizes and digests
     * recorded for each artifact.
     */
    private const val MODEL_REVISION = "ab43d895f5985b1bbab8b6eac8607fcdc05343f3"
    private const val MODEL_BASE_URL =
        "https://huggingface.co/example-user/" +
            "sherpa-onnx-nemotron-3.5-asr-streaming-0.6b-560ms-int8-2026-06-11/resolve/" +
            MODEL_REVISION

    /**
     * The four artifact sizes add up to the pack total: 657,601,403 + 14,978,075 + 9,504,438 +
     * 131,440 = 682,215,356 bytes. This equals both downloadSizeBytes and installedSizeBytes.
     * minimumRamBytes works out to 6 GiB, which is 6,442,450,944 bytes.
     */
    private val nemotron560Ms =
        LocalSttModelPack(
            id = NEMOTRON_560_MS_ID,
            displayName = "Nemotron 3.5 Streaming · English + Polish",
            engine = LocalSttEngineKind.SHERPA_ONNX,
            engineVersion = "1.13.4",
            supportedLanguages = setOf("en", "pl"),
            installedSizeBytes = 682_215_356L,
            downloadSizeBytes = 682_215_356L,
            minimumRamBytes = 6L * 1024L * 1024L * 1024L,
            licenseName = "OpenMDW-1.1",
            licenseUrl =
                "https://raw.githubusercontent.com/OpenMDW/OpenMDW/refs/heads/main/1.1/LICENSE.OpenMDW-1.1",
            artifacts =
                listOf(
                    LocalSttArtifact(
                        fileName = "encoder.int8.onnx",
                        url = "$MODEL_BASE_URL/encoder.int8.onnx",
                        sizeBytes = 657_601_403L,
                        sha256 = "012e9321373af99021415e0b0eb3ec827b4be3153be6f30d9b448fe65e896e68",
                    ),
                    LocalSttArtifact(
                        fileName = "decoder.int8.onnx",
                        url = "$MODEL_BASE_URL/decoder.int8.onnx",
                        sizeBytes = 14_978_075L,
                        sha256 = "19f9c98fc6d0a2c33a65a43b36fdb2e914c26c0aa9764be3aebc502a1e982fb0",
                    ),
                    LocalSttArtifact(
                        fileName = "joiner.int8.onnx",
                        url = "$MODEL_BASE_URL/joiner.int8.onnx",
                        sizeBytes = 9_504_438L,
                        sha256 = "4101c7c679a0bc30483794b27a059e34e79232aa2068d78d51231a22c8b0d7ce",
                    ),
                    LocalSttArtifact(
                        fileName = "tokens.txt",
                        url = "$MODEL_BASE_URL/tokens.txt",
                        sizeBytes = 131_440L,
                        sha256 = "729cc103155bafa785f9cd45746cd41cabe97eab7182fc04d594129587958f8a",
                    ),
                ),
        )

    /**
     * associateBy keeps the last pack when two share an id, so ids must stay unique as packs are
     * added.
     */
    private val packs = listOf(nemotron560Ms).associateBy { it.id }

    /**
     * Unlike findPack, this returns every pack, including any that fail validation.
     */
    fun all(): List<LocalSttModelPack> = packs.values.toList()

    /**
     * Returns null for an unknown id and also for a known pack with validation errors.
     */
    fun findPack(id: String): LocalSttModelPack? = packs[id]?.takeIf { it.validationErrors().isEmpty() }

    /**
     * Throws IllegalArgumentException naming the id whenever findPack returns null.
     */
    fun requirePack(id: String): LocalSttModelPack =
        requireNotNull(findPack(id)) { "Unknown or invalid local speech model: $id" }
}
