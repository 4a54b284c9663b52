/*
 * Chooses which pending recordings may still sync, and classifies an upload failure as a permanent
 * client rejection from its status code and message text.
 */
package com.solvozo.app

object LocalRecordingSyncPolicy {
    fun isPermanentClientRejection(statusCode: Int, message: String): Boolean {
        if (statusCode == 413 || statusCode == 422) {
            return true
        }
        if (statusCode != 400) {
            return false
        }
        val lowercaseMessage = message.lowercase()
        // Rate-limit wording is checked first, so a 400 saying "Too many tags; must not exceed 5"
        // returns false.
        if (lowercaseMessage.contains("wait before retrying") ||
            lowercaseMessage.contains("too many")
        ) {
            return false
        }
        return listOf(
            "must not exceed",
            "must not contain more than",
            "must be a uuid",
            "must be shorter than",
            "must be longer than",
            "should not be empty",
            "invalid local recording",
        ).any { lowercaseMessage.contains(it) }
    }

    fun eligibleRecords(records: List<PendingLocalRecording>): List<PendingLocalRecording> {
        // Records marked through markSyncBlocked carry a reason and are skipped here.
        return records.filter { it.syncBlockedReason == null }
    }
}
