/*
 * Fixed set of four app destinations, each with a text label.
 */
package com.solvozo.app

enum class AppDestination(val label: String) {
    CAPTURE("Capture"),
    NOTES("Notes"),
    MEETINGS("Meetings"),
    ACCOUNT("Account"),
}
