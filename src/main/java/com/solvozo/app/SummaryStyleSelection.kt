/*
 * Picks a style in this order: the settings id, then the name "Meeting Summary", then the
 * "Summary" category, then the first style. An empty list gives null.
 */
package com.solvozo.app

object SummaryStyleSelection {
    fun resolve(settings: MobileSettings, styles: List<MobileStyle>): MobileStyle? {
        if (styles.isEmpty()) return null
        return styles.firstOrNull { it.id == settings.summaryStyleId }
            ?: styles.firstOrNull { it.name.equals("Meeting Summary", ignoreCase = true) }
            ?: styles.firstOrNull { it.category.equals("Summary", ignoreCase = true) }
            ?: styles.first()
    }
}
