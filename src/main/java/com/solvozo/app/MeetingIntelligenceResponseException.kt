/*
 * An IllegalStateException subtype that only carries the message passed to its constructor.
 */
package com.solvozo.app

internal class MeetingIntelligenceResponseException(
    message: String
) : IllegalStateException(message)
