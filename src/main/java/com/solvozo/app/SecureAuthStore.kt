/*
 * Keeps two preference stores: an encrypted one for sessions, pending OAuth data and recording
 * drafts, and a plain settings file for user preferences and flags that hold no credentials.
 * Construction runs in a fixed order. First the settings file opens. Next, settings are copied out
 * of the older plaintext credential file and credentials are deleted from it. Then the encrypted
 * store is built, and finally any settings once kept inside the encrypted store are copied over.
 * Every migration fills only keys the settings file lacks, so values already there win. When the
 * encrypted store cannot be built, its reference stays null and both helpers receive null.
 */
package com.solvozo.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class SecureAuthStore(context: Context) {
    private val appContext = context.applicationContext
    /**
     * This must stay above encryptedPreferences, because properties initialize in declaration
     * order and createEncryptedPreferences writes through settingsPrefs during that step. If it
     * were moved below, settingsPrefs would still be null there, the resulting
     * NullPointerException would be caught as an Exception, and encrypted storage would end up
     * disabled with the credential file cleared.
     */
    private val settingsPrefs = appContext.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE)
    private val encryptedPreferences = createEncryptedPreferences(appContext)
    /**
     * Both helpers share the one encrypted instance, which is null when creation failed, so each
     * must handle that null itself.
     */
    private val secureStorage = SecureSessionStorage(encryptedPreferences)
    private val recordingDraftStorage = SecureRecordingDraftStorage(encryptedPreferences)

    init {
        // This runs on every construction, so a base URL left in the settings file never lingers.
        settingsPrefs.edit()
            .remove(KEY_BASE_URL)
            .apply()
        // This runs after the property initializers, so the plaintext migration has already
        // finished; a null encrypted store makes this call return at once.
        runCatching { migrateLegacySettings(encryptedPreferences) }
            // Any failure while reading the encrypted store invalidates the session
            // rather than crashing.
            .onFailure { secureStorage.invalidate() }
    }

    /**
     * Session and pending-OAuth calls pass straight to secureStorage and draft calls to
     * recordingDraftStorage; this class adds no checks of its own.
     */
    fun loadSession(): UserSession? = secureStorage.loadSession()

    fun saveSession(session: UserSession) = secureStorage.saveSession(session)

    fun clearSession() = secureStorage.clearSession()

    fun loadRecordingDraft(): RecoveredRecordingDraft? = recordingDraftStorage.load()

    fun saveRecordingDraft(draft: RecoveredRecordingDraft) = recordingDraftStorage.save(draft)

    /**
     * Removes the draft only when the stored one belongs to expectedUserId, leaving another user's
     * draft in place.
     */
    fun clearRecordingDraftForUser(expectedUserId: String) =
        recordingDraftStorage.clearForUser(expectedUserId)

    fun savePendingOAuth(pending: PendingMobileOAuth) = secureStorage.savePendingOAuth(pending)

    fun loadPendingOAuth(): PendingMobileOAuth? = secureStorage.loadPendingOAuth()

    fun consumePendingOAuth(expectedState: String): PendingMobileOAuth? = secureStorage.consumePendingOAuth(expectedState)

    /**
     * The constant, unless the system property BACKEND_URL_PROPERTY names another backend; no
     * stored URL is read.
     */
    fun baseUrl(): String = System.getProperty(BACKEND_URL_PROPERTY) ?: DEFAULT_BACKEND_URL

    /**
     * The onboarding and notification flags live only in the plain settings file and default to
     * false. They are not part of MobileSettings and are not copied from older stores.
     */
    fun loadOnboardingCompleted(): Boolean =
        settingsPrefs.getBoolean(KEY_ONBOARDING_COMPLETED, false)

    fun saveOnboardingCompleted(completed: Boolean) {
        settingsPrefs.edit()
            .putBoolean(KEY_ONBOARDING_COMPLETED, completed)
            .apply()
    }

    fun loadNotificationPermissionRequested(): Boolean =
        settingsPrefs.getBoolean(KEY_NOTIFICATION_PERMISSION_REQUESTED, false)

    fun saveNotificationPermissionRequested(requested: Boolean) {
        settingsPrefs.edit()
            .putBoolean(KEY_NOTIFICATION_PERMISSION_REQUESTED, requested)
            .apply()
    }

    /**
     * Each field falls back to a default when its key is missing. A stored word trigger outside
     * 100..1000 is clamped, so 50 reads as 100 and 5000 as 1000, and a blank summary style name
     * reads as "Meeting Summary". Corrected values are not written back.
     */
    fun loadSettings(): MobileSettings = MobileSettings(
        baseUrl = baseUrl(),
        defaultLanguage = LanguageOptions.sanitize(
            settingsPrefs.getString(KEY_DEFAULT_LANGUAGE, DEFAULT_LANGUAGE)
        ),
        themePreference = AppThemePreference.fromStored(
            settingsPrefs.getString(KEY_THEME_PREFERENCE, null)
        ),
        transcriptionRoute = TranscriptionRoute.fromStored(
            settingsPrefs.getString(KEY_TRANSCRIPTION_ROUTE, null)
        ),
        aiProvider = settingsPrefs.getString(KEY_AI_PROVIDER, DEFAULT_AI_PROVIDER).orEmpty().trim(),
        aiModel = settingsPrefs.getString(KEY_AI_MODEL, "").orEmpty().trim(),
        customPrompt = settingsPrefs.getString(KEY_CUSTOM_PROMPT, "").orEmpty().trim(),
        meetingInsightsEnabled = settingsPrefs.getBoolean(KEY_MEETING_INSIGHTS_ENABLED, false),
        meetingInsightWordTrigger = settingsPrefs.getInt(KEY_MEETING_INSIGHT_WORD_TRIGGER, 300)
            .coerceIn(100, 1000),
        meetingDocumentResearchEnabled = settingsPrefs.getBoolean(KEY_MEETING_DOCUMENT_RESEARCH_ENABLED, false),
        meetingWebResearchEnabled = settingsPrefs.getBoolean(KEY_MEETING_WEB_RESEARCH_ENABLED, false),
        meetingSummariesEnabled = settingsPrefs.getBoolean(KEY_MEETING_SUMMARIES_ENABLED, true),
        summaryStyleId = settingsPrefs.getString(KEY_SUMMARY_STYLE_ID, "").orEmpty().trim(),
        summaryStyleName = settingsPrefs.getString(KEY_SUMMARY_STYLE_NAME, "Meeting Summary")
            .orEmpty()
            .trim()
            .ifBlank { "Meeting Summary" },
        summaryStylePrompt = settingsPrefs.getString(KEY_SUMMARY_STYLE_PROMPT, "").orEmpty().trim()
    )

    /**
     * Applies the same trimming, the 100..1000 clamp and the "Meeting Summary" fallback as
     * loadSettings. baseUrl is not stored. apply() writes asynchronously.
     */
    fun saveSettings(settings: MobileSettings) {
        // All fields go through one editor, so a single apply() writes the whole set together. A
        // blank AI provider is stored as DEFAULT_AI_PROVIDER, and the onboarding and notification
        // flags are left untouched.
        settingsPrefs.edit()
            .putString(
                KEY_DEFAULT_LANGUAGE,
                LanguageOptions.sanitize(settings.defaultLanguage)
            )
            .putString(KEY_THEME_PREFERENCE, settings.themePreference.storedValue)
            .putString(KEY_TRANSCRIPTION_ROUTE, settings.transcriptionRoute.storedValue)
            .putString(KEY_AI_PROVIDER, settings.aiProvider.trim().ifBlank { DEFAULT_AI_PROVIDER })
            .putString(KEY_AI_MODEL, settings.aiModel.trim())
            .putString(KEY_CUSTOM_PROMPT, settings.customPrompt.trim())
            .putBoolean(KEY_MEETING_INSIGHTS_ENABLED, settings.meetingInsightsEnabled)
            .putInt(
                KEY_MEETING_INSIGHT_WORD_TRIGGER,
                settings.meetingInsightWordTrigger.coerceIn(
                    100,
                    1000
                )
            )
            .putBoolean(KEY_MEETING_DOCUMENT_RESEARCH_ENABLED, settings.meetingDocumentResearchEnabled)
            .putBoolean(KEY_MEETING_WEB_RESEARCH_ENABLED, settings.meetingWebResearchEnabled)
            .putBoolean(KEY_MEETING_SUMMARIES_ENABLED, settings.meetingSummariesEnabled)
            .putString(KEY_SUMMARY_STYLE_ID, settings.summaryStyleId.trim())
            .putString(KEY_SUMMARY_STYLE_NAME, settings.summaryStyleName.trim().ifBlank { "Meeting Summary" })
            .putString(KEY_SUMMARY_STYLE_PROMPT, settings.summaryStylePrompt.trim())
            .apply()
    }

    /**
     * Copies settings that were kept in the encrypted store into the plain settings file. A key is
     * copied only when the settings file lacks it, so values saved since then win, and nothing is
     * removed from the encrypted store. The insight word trigger and the two research flags are
     * not among the copied keys.
     */
    private fun migrateLegacySettings(preferences: SharedPreferences?) {
        // Null means encrypted storage is unavailable, leaving nothing to copy.
        preferences ?: return
        val editor = settingsPrefs.edit()
        var hasMigration = false
        // The call sits to the left of ||; written the other way round, short-circuiting would
        // skip every later key once one had been copied.
        hasMigration = migrateLegacyString(preferences, editor, KEY_DEFAULT_LANGUAGE) || hasMigration
        hasMigration = migrateLegacyString(preferences, editor, KEY_THEME_PREFERENCE) || hasMigration
        hasMigration = migrateLegacyString(preferences, editor, KEY_TRANSCRIPTION_ROUTE) || hasMigration
        hasMigration = migrateLegacyString(preferences, editor, KEY_AI_PROVIDER) || hasMigration
        hasMigration = migrateLegacyString(preferences, editor, KEY_AI_MODEL) || hasMigration
        hasMigration = migrateLegacyString(preferences, editor, KEY_CUSTOM_PROMPT) || hasMigration
        hasMigration = migrateLegacyString(preferences, editor, KEY_SUMMARY_STYLE_ID) || hasMigration
        hasMigration = migrateLegacyString(preferences, editor, KEY_SUMMARY_STYLE_NAME) || hasMigration
        hasMigration = migrateLegacyString(preferences, editor, KEY_SUMMARY_STYLE_PROMPT) || hasMigration
        // Boolean copies use the same defaults as loadSettings, false for insights and true for
        // summaries, although contains() has already confirmed the value exists.
        if (
            !settingsPrefs.contains(KEY_MEETING_INSIGHTS_ENABLED) &&
            preferences.contains(KEY_MEETING_INSIGHTS_ENABLED)
        ) {
            editor.putBoolean(
                KEY_MEETING_INSIGHTS_ENABLED,
                preferences.getBoolean(KEY_MEETING_INSIGHTS_ENABLED, false)
            )
            hasMigration = true
        }
        if (
            !settingsPrefs.contains(KEY_MEETING_SUMMARIES_ENABLED) &&
            preferences.contains(KEY_MEETING_SUMMARIES_ENABLED)
        ) {
            editor.putBoolean(
                KEY_MEETING_SUMMARIES_ENABLED,
                preferences.getBoolean(KEY_MEETING_SUMMARIES_ENABLED, true)
            )
            hasMigration = true
        }
        // apply() is skipped when nothing was queued. It writes asynchronously and reports no
        // failure, unlike the commit() used by the plaintext migration.
        if (hasMigration) {
            editor.apply()
        }
    }

    private fun migrateLegacyString(
        preferences: SharedPreferences,
        editor: SharedPreferences.Editor,
        key: String
    ): Boolean {
        // getString throws ClassCastException if the key holds a non-string value; on the init
        // path, runCatching catches it and the session is invalidated.
        if (!settingsPrefs.contains(key) && preferences.contains(key)) {
            editor.putString(key, preferences.getString(key, null))
            return true
        }
        return false
    }

    /**
     * Returns null on any exception, including SecureStorageUnavailableException from the
     * plaintext migration. A failed migration therefore disables encrypted storage and clears the
     * credential file rather than leaving credentials behind.
     */
    private fun createEncryptedPreferences(context: Context): SharedPreferences? =
        try {
            // Plaintext settings must be copied out of the legacy
            // credential file, and the legacy file itself must then be removed. It
            // is safe to do this even if encrypted storage is unavailable: credentials
            // are intentionally never moved to unencrypted storage.
            migrateAndPurgeLegacyPlaintextPreferences(context)

            // The master key is held in the Android Keystore and protects the keysets that encrypt
            // the preference file.
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            // Opens PREFS_NAME, the same file the plaintext migration has just stripped of
            // credentials. Key names are encrypted deterministically with AES256_SIV, so a given
            // name always maps to the same stored entry; values use AES256_GCM.
            EncryptedSharedPreferences.create(
                context,
                PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (error: Exception) {
            // Never fall back to a plaintext copy of OAuth codes or tokens. A failed
            // secure-storage initialization simply leaves the user signed out.
            purgeCredentialPreferences(context)
            Log.e(
                "SecureAuthStore",
                "Encrypted preferences unavailable; session persistence is disabled and re-authentication is required",
                error
            )
            // Null is handed to both helpers for the lifetime of this instance.
            null
        }

    /**
     * Opens the credential file as plain SharedPreferences and copies nine string settings and two
     * booleans into the settings file where absent. It then deletes credentials and those settings
     * from the credential file. Both writes use commit(), so a failed copy stops before any
     * deletion, and a failed deletion stops before the encrypted store is opened.
     */
    private fun migrateAndPurgeLegacyPlaintextPreferences(context: Context) {
        val legacyPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val editor = settingsPrefs.edit()
        var hasMigration = false
        hasMigration = migrateAndPurgeString(legacyPreferences, editor, KEY_DEFAULT_LANGUAGE) || hasMigration
        hasMigration = migrateAndPurgeString(legacyPreferences, editor, KEY_THEME_PREFERENCE) || hasMigration
        hasMigration = migrateAndPurgeString(legacyPreferences, editor, KEY_TRANSCRIPTION_ROUTE) || hasMigration
        hasMigration = migrateAndPurgeString(legacyPreferences, editor, KEY_AI_PROVIDER) || hasMigration
        hasMigration = migrateAndPurgeString(legacyPreferences, editor, KEY_AI_MODEL) || hasMigration
        hasMigration = migrateAndPurgeString(legacyPreferences, editor, KEY_CUSTOM_PROMPT) || hasMigration
        hasMigration = migrateAndPurgeString(legacyPreferences, editor, KEY_SUMMARY_STYLE_ID) || hasMigration
        hasMigration = migrateAndPurgeString(legacyPreferences, editor, KEY_SUMMARY_STYLE_NAME) || hasMigration
        hasMigration = migrateAndPurgeString(legacyPreferences, editor, KEY_SUMMARY_STYLE_PROMPT) || hasMigration
        if (
            !settingsPrefs.contains(KEY_MEETING_INSIGHTS_ENABLED) &&
            legacyPreferences.contains(KEY_MEETING_INSIGHTS_ENABLED)
        ) {
            editor.putBoolean(
                KEY_MEETING_INSIGHTS_ENABLED,
                legacyPreferences.getBoolean(KEY_MEETING_INSIGHTS_ENABLED, false)
            )
            hasMigration = true
        }
        if (
            !settingsPrefs.contains(KEY_MEETING_SUMMARIES_ENABLED) &&
            legacyPreferences.contains(KEY_MEETING_SUMMARIES_ENABLED)
        ) {
            editor.putBoolean(
                KEY_MEETING_SUMMARIES_ENABLED,
                legacyPreferences.getBoolean(KEY_MEETING_SUMMARIES_ENABLED, true)
            )
            hasMigration = true
        }
        if (hasMigration && !editor.commit()) {
            // Do not remove the legacy file until the plaintext-safe settings have
            // been durably copied to the separate settings store.
            throw SecureStorageUnavailableException()
        }

        // Removes nineteen named keys instead of calling clear(), so any other entries in the file
        // stay in place. It runs even when nothing was copied.
        if (
            !legacyPreferences.edit()
                .remove(LEGACY_KEY_USER_ID)
                .remove(LEGACY_KEY_EMAIL)
                .remove(LEGACY_KEY_ACCESS_TOKEN)
                .remove(LEGACY_KEY_REFRESH_TOKEN)
                .remove(LEGACY_KEY_OAUTH_STATE)
                .remove(LEGACY_KEY_OAUTH_CODE_VERIFIER)
                .remove(LEGACY_KEY_OAUTH_CREATED_AT)
                .remove(KEY_BASE_URL)
                .remove(KEY_DEFAULT_LANGUAGE)
                .remove(KEY_THEME_PREFERENCE)
                .remove(KEY_TRANSCRIPTION_ROUTE)
                .remove(KEY_AI_PROVIDER)
                .remove(KEY_AI_MODEL)
                .remove(KEY_CUSTOM_PROMPT)
                .remove(KEY_MEETING_INSIGHTS_ENABLED)
                .remove(KEY_MEETING_SUMMARIES_ENABLED)
                .remove(KEY_SUMMARY_STYLE_ID)
                .remove(KEY_SUMMARY_STYLE_NAME)
                .remove(KEY_SUMMARY_STYLE_PROMPT)
                .commit()
        ) {
            // This is caught in createEncryptedPreferences, which then clears the whole file and
            // returns null.
            throw SecureStorageUnavailableException()
        }
    }

    /**
     * Applies the same copy-if-absent rule as migrateLegacyString, but reads from the plaintext
     * credential file; deletion happens afterwards in a single commit.
     */
    private fun migrateAndPurgeString(
        preferences: SharedPreferences,
        editor: SharedPreferences.Editor,
        key: String
    ): Boolean {
        if (!settingsPrefs.contains(key) && preferences.contains(key)) {
            editor.putString(key, preferences.getString(key, null))
            return true
        }
        return false
    }

    private fun purgeCredentialPreferences(context: Context) {
        // This fallback is only a best-effort purge and must never crash.
        runCatching {
            // clear() removes every entry in the file, including any written through the encrypted
            // store under the same name.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().commit()
        }.onFailure { error ->
            Log.e("SecureAuthStore", "Could not purge unreadable credential storage", error)
        }
    }

    companion object {
        /** Production service base URL. */
        const val DEFAULT_BACKEND_URL = "https://api.backend.example"

        /** System property that points the app at another backend (the start driver and tests set it). */
        const val BACKEND_URL_PROPERTY = "solvozo.backendUrl"

        /** Legacy key; it is only removed, never written. */
        private const val KEY_BASE_URL = "base_url"
        /**
         * These strings are the stored key names; changing one orphans whatever was saved under
         * the old name.
         */
        private const val KEY_DEFAULT_LANGUAGE = "default_language"
        private const val KEY_TRANSCRIPTION_ROUTE = "transcription_route"
        private const val KEY_AI_PROVIDER = "ai_provider"
        private const val KEY_AI_MODEL = "ai_model"
        private const val KEY_CUSTOM_PROMPT = "ai_custom_prompt"
        private const val KEY_ONBOARDING_COMPLETED = "onboarding_completed_v1"
        private const val KEY_NOTIFICATION_PERMISSION_REQUESTED =
            "notification_permission_requested_v1"
        /**
         * Public, unlike its neighbours; loadThemePreference reads this key from the same settings
         * file.
         */
        const val KEY_THEME_PREFERENCE = "theme_preference"
        private const val KEY_MEETING_INSIGHTS_ENABLED = "meeting_insights_enabled"
        private const val KEY_MEETING_INSIGHT_WORD_TRIGGER = "meeting_insight_word_trigger"
        private const val KEY_MEETING_DOCUMENT_RESEARCH_ENABLED = "meeting_document_research_enabled"
        private const val KEY_MEETING_WEB_RESEARCH_ENABLED = "meeting_web_research_enabled"
        private const val KEY_MEETING_SUMMARIES_ENABLED = "meeting_summaries_enabled"
        private const val KEY_SUMMARY_STYLE_ID = "summary_style_id"
        private const val KEY_SUMMARY_STYLE_NAME = "summary_style_name"
        private const val KEY_SUMMARY_STYLE_PROMPT = "summary_style_prompt"
        private const val DEFAULT_LANGUAGE = "en"
        private const val DEFAULT_AI_PROVIDER = ""

        /**
         * Names the encrypted store and also the older plaintext credential file, so migration,
         * encryption and purge all address this one file.
         */
        private const val PREFS_NAME = "solvozo_field_auth"
        private const val LEGACY_KEY_USER_ID = "user_id"
        private const val LEGACY_KEY_EMAIL = "email"
        private const val LEGACY_KEY_ACCESS_TOKEN = "access_token"
        private const val LEGACY_KEY_REFRESH_TOKEN = "refresh_token"
        private const val LEGACY_KEY_OAUTH_STATE = "oauth_state"
        private const val LEGACY_KEY_OAUTH_CODE_VERIFIER = "oauth_code_verifier"
        private const val LEGACY_KEY_OAUTH_CREATED_AT = "oauth_created_at"
        /**
         * A plain, unencrypted file; only settings and flags without credentials are written to
         * it.
         */
        private const val SETTINGS_PREFS_NAME = "solvozo_field_settings"

        /**
         * Reads the stored theme preference without creating the full store.
         */
        internal fun loadThemePreference(context: Context): AppThemePreference =
            AppThemePreference.fromStored(
                context.applicationContext
                    .getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_THEME_PREFERENCE, null)
            )
    }
}
