/*
 * Signals that stored outbox data exists but neither slot decodes.
 */
package com.solvozo.app

class LocalRecordingOutboxCorruptionException(message: String) : IllegalStateException(message)
