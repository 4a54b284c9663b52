/*
 * An IllegalStateException with the fixed message "Session expired" and no other state.
 */
package com.solvozo.app

internal class MissingSessionException : IllegalStateException("Session expired")
