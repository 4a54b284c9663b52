/*
 * Keeps one encoded recording draft under a single key in the shared encrypted preferences, using
 * RecordingDraftCodec to encode and decode it. When the encrypted store is null, load returns null
 * and save and clearForUser do nothing.
 */
package com.solvozo.app

import android.content.SharedPreferences

/**
 * Persists the user's unsaved recording as a recovery draft in encrypted
 * preferences, with no plaintext fallback.
 */
internal class SecureRecordingDraftStorage(
    private val encryptedPreferences: SharedPreferences?
) {
    fun load(): RecoveredRecordingDraft? {
        val preferences = encryptedPreferences ?: return null
        val serialized = runCatching { preferences.getString(KEY_RECORDING_DRAFT, null) }.getOrNull()
        val draft = RecordingDraftCodec.decode(serialized)
        // A value the codec rejects is deleted so it is not decoded again, while a failed read
        // leaves the entry alone.
        if (serialized != null && draft == null) preferences.edit().remove(KEY_RECORDING_DRAFT).apply()
        return draft
    }

    fun save(draft: RecoveredRecordingDraft) {
        encryptedPreferences?.edit()
            ?.putString(KEY_RECORDING_DRAFT, RecordingDraftCodec.encode(draft))
            ?.apply()
    }

    fun clearForUser(expectedUserId: String) {
        val preferences = encryptedPreferences ?: return
        val current = load()
        if (current?.userId == expectedUserId) {
            preferences.edit().remove(KEY_RECORDING_DRAFT).apply()
        }
    }

    private companion object {
        const val KEY_RECORDING_DRAFT = "active_recording_draft_v1"
    }
}
