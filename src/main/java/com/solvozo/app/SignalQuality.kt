/*
 * Declares three constants, SILENT, LOW and GOOD, with ordinals in that order.
 */
package com.solvozo.app

enum class SignalQuality {
    SILENT,
    LOW,
    GOOD,
}
