/*
 * Turns the outbox's pending recordings into a binary stream and parses them back. The stream
 * holds a format marker, a record count, then each record's fields in a fixed order. Strings are a
 * byte length plus UTF-8 bytes, and optional strings carry a presence flag first. Writing always
 * uses the current marker, while reading also accepts two older markers and skips the sections
 * those layouts lack. Reading never throws: a bad marker, an out-of-range count or truncated data
 * yields null.
 */
package com.solvozo.app

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream

object LocalRecordingOutboxCodec {
    fun write(records: List<PendingLocalRecording>, output: OutputStream) {
        // These limits are checked before any bytes go out, but writeSized can still throw partway
        // through, leaving a truncated stream.
        require(records.size <= MAX_RECORDS) { "Too many pending local recordings" }
        require(records.all { it.insights.size <= MAX_INSIGHTS }) {
            "A local recording contains too many Assistant insights"
        }
        DataOutputStream(output).use { stream ->
            stream.writeInt(MAGIC)
            stream.writeInt(records.size)
            // The field order here must match the constructor argument order in read exactly,
            // since nothing in the stream names the fields.
            records.forEach { record ->
                stream.writeSized(record.userId)
                stream.writeSized(record.mode.name)
                stream.writeSized(record.title)
                stream.writeSized(record.language)
                stream.writeSized(record.transcript)
                stream.writeNullable(record.summary)
                stream.writeSized(record.saveRequestId)
                stream.writeLong(record.startedAtMs)
                stream.writeLong(record.updatedAtMs)
                stream.writeInt(record.durationSeconds)
                stream.writeSized(record.localId)
                stream.writeNullable(record.syncBlockedReason)
                stream.writeNullable(record.noteTargetId)
                stream.writeInt(record.insights.size)
                record.insights.forEach { insight ->
                    val references = AssistantReferencePolicy.normalize(insight.references)
                    stream.writeSized(insight.id)
                    stream.writeSized(insight.title)
                    stream.writeSized(insight.content)
                    stream.writeLong(insight.createdAtMs)
                    stream.writeInt(references.size)
                    references.forEach { reference ->
                        stream.writeSized(reference.title)
                        stream.writeNullable(reference.url)
                        stream.writeSized(reference.kind)
                    }
                }
            }
        }
    }

    fun read(input: InputStream): List<PendingLocalRecording>? {
        // Exceptions from readInt, readFully, require, check or an unknown enum name in valueOf
        // are all caught here and become null.
        return runCatching {
            DataInputStream(input).use { stream ->
                val magic = stream.readInt()
                if (magic != MAGIC && magic != PREVIOUS_MAGIC && magic != LEGACY_MAGIC) {
                    return null
                }
                // Legacy data has no insight references; only the current format stores note targets.
                val hasReferences = magic == MAGIC || magic == PREVIOUS_MAGIC
                val hasNoteTarget = magic == MAGIC
                val count = stream.readInt()
                // An out-of-range count returns null before allocating, so a corrupt count cannot
                // size the ArrayList.
                if (count !in 0..MAX_RECORDS) {
                    return null
                }
                val records = ArrayList<PendingLocalRecording>(count)
                repeat(count) {
                    // Kotlin evaluates named arguments in the order they are written, so this list
                    // must stay in the same order as the writes in write.
                    val record = PendingLocalRecording(
                        userId = stream.readSized(),
                        mode = RecordingMode.valueOf(stream.readSized()),
                        title = stream.readSized(),
                        language = stream.readSized(),
                        transcript = stream.readSized(),
                        summary = stream.readNullable(),
                        saveRequestId = stream.readSized(),
                        startedAtMs = stream.readLong(),
                        updatedAtMs = stream.readLong(),
                        durationSeconds = stream.readInt(),
                        localId = stream.readSized(),
                        syncBlockedReason = stream.readNullable(),
                        noteTargetId = if (hasNoteTarget) stream.readNullable() else null,
                        insights = run {
                            val insightCount = stream.readInt()
                            check(insightCount in 0..MAX_INSIGHTS) { "Invalid insight count" }
                            List(insightCount) {
                                val insight = AssistantInsight(
                                    id = stream.readSized(),
                                    title = stream.readSized(),
                                    content = stream.readSized(),
                                    createdAtMs = stream.readLong(),
                                )
                                // In the legacy layout an insight ends after createdAtMs, so no
                                // reference count is read.
                                if (!hasReferences) {
                                    return@List insight
                                }
                                val referenceCount = stream.readInt()
                                check(referenceCount in 0..MAX_REFERENCES) {
                                    "Invalid Assistant reference count"
                                }
                                insight.copy(
                                    references = List(referenceCount) {
                                        AssistantReference(
                                            title = stream.readSized(),
                                            url = stream.readNullable(),
                                            kind = stream.readSized(),
                                        )
                                    },
                                )
                            }
                        },
                    )
                    // Stored values are cleaned on the way in: a noteTargetId survives only for
                    // QUICK_NOTE records and only if it is non-blank, so a QUICK_NOTE holding a
                    // blank target, or any other mode holding one, both load as null.
                    records += record.copy(
                        language = LanguageOptions.sanitize(record.language),
                        noteTargetId = record.noteTargetId
                            ?.takeIf { record.mode == RecordingMode.QUICK_NOTE && it.isNotBlank() },
                    )
                }
                records
            }
        }.getOrNull()
    }

    private fun DataOutputStream.writeSized(value: String) {
        // Example: "héllo" encodes to 6 UTF-8 bytes, stored as the 4-byte int 6 followed by those
        // 6 bytes.
        val bytes = value.toByteArray(Charsets.UTF_8)
        require(bytes.size <= MAX_FIELD_BYTES) { "Local recording field is too large" }
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataOutputStream.writeNullable(value: String?) {
        // One byte flags presence, so null and the empty string stay distinct.
        writeBoolean(value != null)
        if (value != null) {
            writeSized(value)
        }
    }

    private fun DataInputStream.readSized(): String {
        val size = readInt()
        require(size in 0..MAX_FIELD_BYTES) { "Invalid local recording field size" }
        // readFully throws at end of stream if fewer than size bytes remain, so a truncated field
        // fails rather than returning a short string.
        return ByteArray(size).also(this::readFully).toString(Charsets.UTF_8)
    }

    private fun DataInputStream.readNullable(): String? {
        return if (readBoolean()) readSized() else null
    }

    /**
     * Each accepted marker decides which optional sections read expects, so any change to the
     * layout needs a marker of its own.
     */
    private const val MAGIC = 1448300340
    private const val PREVIOUS_MAGIC = 1448300339
    private const val LEGACY_MAGIC = 1448300338
    private const val MAX_RECORDS = 1000
    private const val MAX_INSIGHTS = 50
    private const val MAX_REFERENCES = 10
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes per encoded string field.
     */
    private const val MAX_FIELD_BYTES = 2 * 1024 * 1024
}
