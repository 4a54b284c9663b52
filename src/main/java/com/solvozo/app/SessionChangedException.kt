/*
 * An IllegalStateException with a fixed, unchangeable message.
 */
package com.solvozo.app

class SessionChangedException : IllegalStateException(
    "The signed-in account changed while refreshing the session"
)
