/*
 * Filter choices for the library, each carrying its display label.
 */
package com.solvozo.app

enum class LibraryFilter(val label: String) {
    ALL("All"),
    MEETINGS("Meetings"),
    NOTES("Notes"),
}
