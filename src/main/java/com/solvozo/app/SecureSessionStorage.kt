/*
 * Keeps the signed-in session and a pending OAuth login in one SharedPreferences store. Reads
 * return null on any problem, and writes throw SecureStorageUnavailableException. The shared
 * available flag gates every access: once a read throws or a commit fails, invalidate turns it off
 * and wipes the store, and this object stays unusable afterwards. A pending login is saved first
 * and later consumed once against a matching state.
 */
package com.solvozo.app

import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicBoolean

class SecureSessionStorage(private val preferences: SharedPreferences?) {
    /**
     * Starts false when there are no preferences, so for this object's whole lifetime reads return
     * null and writes throw.
     */
    private val available = AtomicBoolean(preferences != null)

    fun loadSession(): UserSession? {
        val secure = preferences?.takeIf { available.get() } ?: return null
        val result = runCatching {
            // A missing key returns null straight from loadSession through the inline lambda, so
            // an incomplete session does not count as a failure. Only a read that throws
            // invalidates the storage.
            val accessToken = secure.getString(KEY_ACCESS_TOKEN, null) ?: return null
            val refreshToken = secure.getString(KEY_REFRESH_TOKEN, null) ?: return null
            val userId = secure.getString(KEY_USER_ID, null) ?: return null
            val email = secure.getString(KEY_EMAIL, null) ?: return null
            UserSession(userId, email, accessToken, refreshToken)
        }
        if (result.isFailure) invalidate()
        return result.getOrNull()
    }

    fun saveSession(session: UserSession) {
        requirePreferences().edit()
            .putString(KEY_USER_ID, session.userId)
            .putString(KEY_EMAIL, session.email)
            .putString(KEY_ACCESS_TOKEN, session.accessToken)
            .putString(KEY_REFRESH_TOKEN, session.refreshToken)
            .commitSecurely()
    }

    // Best-effort: a failed commit invalidates the storage instead of throwing.
    fun clearSession() {
        preferences?.takeIf { available.get() }?.edit()?.apply {
            remove(KEY_USER_ID)
            remove(KEY_EMAIL)
            remove(KEY_ACCESS_TOKEN)
            remove(KEY_REFRESH_TOKEN)
            remove(KEY_OAUTH_STATE)
            remove(KEY_OAUTH_CODE_VERIFIER)
            remove(KEY_OAUTH_CREATED_AT)
        }?.commit()?.let { cleared ->
            if (!cleared) invalidate()
        }
    }

    fun savePendingOAuth(pending: PendingMobileOAuth) {
        requirePreferences().edit()
            .putString(KEY_OAUTH_STATE, pending.state)
            .putString(KEY_OAUTH_CODE_VERIFIER, pending.codeVerifier)
            .putLong(KEY_OAUTH_CREATED_AT, System.currentTimeMillis())
            .commitSecurely()
    }

    fun loadPendingOAuth(nowEpochMs: Long = System.currentTimeMillis()): PendingMobileOAuth? {
        val secure = preferences?.takeIf { available.get() } ?: return null
        val result = runCatching {
            Triple(
                secure.getString(KEY_OAUTH_STATE, null),
                secure.getString(KEY_OAUTH_CODE_VERIFIER, null),
                secure.getLong(KEY_OAUTH_CREATED_AT, 0L),
            )
        }
        if (result.isFailure) invalidate()
        val (state, verifier, createdAt) = result.getOrNull() ?: return null
        if (state == null || verifier == null) return null
        // A missing timestamp reads as 0 and counts as expired. The age must fall in 0..600,000
        // ms: one saved at 1,000,000 is rejected at 1,600,001, and so is one dated in the future.
        // Clearing here can throw if its commit fails.
        if (createdAt <= 0L || nowEpochMs - createdAt !in 0..OAUTH_LIFETIME_MS) {
            clearPendingOAuth()
            return null
        }
        return PendingMobileOAuth(state, verifier)
    }

    // A pending login is single-use and is only released for the matching state,
    // compared in constant time.
    fun consumePendingOAuth(expectedState: String): PendingMobileOAuth? {
        val pending = loadPendingOAuth() ?: return null
        val supplied = pending.state.toByteArray(Charsets.UTF_8)
        val expected = expectedState.toByteArray(Charsets.UTF_8)
        // A wrong state returns null but leaves the pending login stored.
        if (!MessageDigest.isEqual(supplied, expected)) return null
        clearPendingOAuth()
        return pending
    }

    private fun clearPendingOAuth() {
        preferences?.takeIf { available.get() }?.edit()?.apply {
            remove(KEY_OAUTH_STATE)
            remove(KEY_OAUTH_CODE_VERIFIER)
            remove(KEY_OAUTH_CREATED_AT)
        }?.commitSecurely()
    }

    private fun requirePreferences(): SharedPreferences {
        return preferences?.takeIf { available.get() }
            ?: throw SecureStorageUnavailableException()
    }

    /**
     * On a failed commit the store is invalidated before the caller sees the exception.
     */
    private fun SharedPreferences.Editor.commitSecurely() {
        if (!commit()) {
            invalidate()
            throw SecureStorageUnavailableException()
        }
    }

    fun invalidate() {
        // Only the first caller wipes. clear() removes every key in these preferences, not only
        // the keys below, and any failure while wiping is swallowed.
        if (available.compareAndSet(true, false)) {
            runCatching { preferences?.edit()?.clear()?.commit() }
        }
    }

    companion object {
        private const val KEY_USER_ID = "user_id"
        private const val KEY_EMAIL = "email"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_OAUTH_STATE = "oauth_state"
        private const val KEY_OAUTH_CODE_VERIFIER = "oauth_code_verifier"
        private const val KEY_OAUTH_CREATED_AT = "oauth_created_at"
        /**
         * 10 × 60 × 1,000 = 600,000 ms, or ten minutes.
         */
        private const val OAUTH_LIFETIME_MS = 10 * 60 * 1_000L
    }
}
