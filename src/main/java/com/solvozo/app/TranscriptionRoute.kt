/*
 * Lists the transcription routes, each with the string it is stored as and its display name.
 */
package com.solvozo.app

enum class TranscriptionRoute(val storedValue: String, val displayName: String) {
    MANAGED_CLOUD("managed_cloud", "SolvoZo Cloud"),
    ON_DEVICE("on_device", "On device");

    companion object {
        /**
         * Trims and lowercases the input first, so " ON_DEVICE " maps to ON_DEVICE, while null or
         * unknown values fall back to MANAGED_CLOUD.
         */
        fun fromStored(value: String?): TranscriptionRoute {
            val normalized = value?.trim()?.lowercase()
            return entries.firstOrNull { it.storedValue == normalized } ?: MANAGED_CLOUD
        }
    }
}
