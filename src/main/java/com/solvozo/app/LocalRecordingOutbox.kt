/*
 * Keeps pending local recordings in an encrypted file inside the app's no-backup directory, using
 * two slot files that take turns. A preference names the active slot, so a failed write never
 * replaces the last good copy. Every read and change runs under one lock shared by all instances.
 * A change loads the whole list, transforms it and writes it to the inactive slot. That slot
 * becomes active only once it reads back equal and the preference switch is committed. Loading
 * prefers the active slot, falls back to the other one, and reports a slot that exists but cannot
 * be decoded as corruption, not as an empty outbox.
 */
package com.solvozo.app

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedFile
import androidx.security.crypto.MasterKey
import java.io.File

class LocalRecordingOutbox(context: Context) {
    private val appContext = context.applicationContext
    /**
     * This preference file stores only the name of the active slot; the recordings themselves live
     * in the slot files.
     */
    private val preferences: SharedPreferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val masterKey = MasterKey.Builder(appContext, KEY_ALIAS)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Loads every user's records and then filters, so the cost grows with the whole outbox rather
     * than one user's share.
     */
    fun allForUser(userId: String): List<PendingLocalRecording> = synchronized(globalLock) {
        loadAll().filter { it.userId == userId }
    }

    /**
     * Replaces any record with the same localId, then sorts by start time; sortedBy is stable, so
     * records started at 100 and 300 plus an upsert at 200 end up ordered 100, 200, 300.
     */
    fun upsert(record: PendingLocalRecording) = mutate { current ->
        (current.filterNot { it.localId == record.localId } + record)
            .sortedBy { it.startedAtMs }
    }

    fun remove(localId: String) = mutate { current ->
        current.filterNot { it.localId == localId }
    }

    fun removeForUser(userId: String) = mutate { current ->
        current.filterNot { it.userId == userId }
    }

    /**
     * An unknown localId leaves the list unchanged, but it is still persisted, which rewrites a
     * slot and flips the active one.
     */
    fun markSyncBlocked(localId: String, reason: String) = mutate { current ->
        current.map { record ->
            if (record.localId == localId) record.copy(syncBlockedReason = reason) else record
        }
    }

    /**
     * Holding the lock across load, transform and persist keeps two concurrent changes in this
     * process from losing each other's edits.
     */
    private fun mutate(transform: (List<PendingLocalRecording>) -> List<PendingLocalRecording>) {
        synchronized(globalLock) {
            persist(transform(loadAll()))
        }
    }

    private fun loadAll(): List<PendingLocalRecording> {
        val active = preferences.getString(KEY_ACTIVE_SLOT, SLOT_A) ?: SLOT_A
        val inactive = if (active == SLOT_A) SLOT_B else SLOT_A
        // If the active slot is unreadable, the other slot may hold an older or newer list, and it
        // is used as it stands.
        readSlot(active)?.let { return it }
        readSlot(inactive)?.let { return it }

        // Files present but unreadable throw instead of returning empty, so a later write cannot
        // silently overwrite recoverable data with an empty list.
        if (slotFile(active).exists() || slotFile(inactive).exists()) {
            throw LocalRecordingOutboxCorruptionException(
                "Secure local recording storage could not be read",
            )
        }
        return emptyList()
    }

    private fun readSlot(slot: String): List<PendingLocalRecording>? {
        val file = slotFile(slot)
        if (!file.isFile) {
            return null
        }
        // A failed decrypt, an I/O error or a null from the codec all become null here, which is
        // what lets loadAll try the other slot.
        return runCatching {
            encryptedFile(file).openFileInput().use { input ->
                LocalRecordingOutboxCodec.read(input)
            }
        }.getOrNull()
    }

    // Writes into the inactive slot, verifies it, then makes it the active slot.
    private fun persist(records: List<PendingLocalRecording>) {
        val active = preferences.getString(KEY_ACTIVE_SLOT, SLOT_A) ?: SLOT_A
        val target = if (active == SLOT_A) SLOT_B else SLOT_A
        val file = slotFile(target)
        // The inactive slot is deleted before writing; the active slot is left untouched, so a
        // crash here leaves the current data readable.
        if (file.exists() && !file.delete()) {
            throw IllegalStateException("Could not replace secure local outbox")
        }
        encryptedFile(file).openFileOutput().use { output ->
            LocalRecordingOutboxCodec.write(records, output)
        }
        // The check reads back through the same decrypt and decode path, so a file that was
        // written but cannot be decoded is discarded before it can become active.
        if (readSlot(target) != records) {
            file.delete()
            throw IllegalStateException("Could not verify secure local outbox after writing")
        }
        // commit() writes synchronously; if it fails, the old slot stays active and the freshly
        // written file is removed.
        if (!preferences.edit().putString(KEY_ACTIVE_SLOT, target).commit()) {
            file.delete()
            throw IllegalStateException("Could not activate secure local outbox")
        }
    }

    private fun encryptedFile(file: File): EncryptedFile {
        return EncryptedFile.Builder(
            appContext,
            file,
            masterKey,
            EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB,
        ).build()
    }

    private fun slotFile(slot: String): File {
        return File(appContext.noBackupFilesDir, "local-recording-outbox-$slot.bin")
    }

    companion object {
        private const val PREFS = "solvozo_local_recording_outbox"
        private const val KEY_ACTIVE_SLOT = "active_slot"
        private const val KEY_ALIAS = "solvozo_local_recording_outbox_v1"
        private const val SLOT_A = "a"
        private const val SLOT_B = "b"
        /**
         * The lock lives in the companion object, so separate LocalRecordingOutbox instances in
         * one process still serialize with each other.
         */
        private val globalLock = Any()
    }
}
