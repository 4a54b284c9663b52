/*
 * The two outcomes actionFor can choose after a service disconnect.
 */
package com.solvozo.app

enum class TerminalDisconnectAction {
    FINALIZE_CAPTURED_TRANSCRIPT,
    IGNORE,
}
