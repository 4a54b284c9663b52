/*
 * Normalizes free-form language codes against a fixed list of supported languages and turns them
 * into display labels. Matching ignores case and surrounding spaces, returns the code as listed,
 * and falls back to English for anything unknown.
 */
package com.solvozo.app

object LanguageOptions {
    val all = listOf(
        LanguageOption("multi", "Multilingual"),
        LanguageOption("en", "English"),
        LanguageOption("pl", "Polish"),
        LanguageOption("es", "Spanish"),
        LanguageOption("fr", "French"),
        LanguageOption("de", "German"),
        LanguageOption("it", "Italian"),
        LanguageOption("pt", "Portuguese"),
        LanguageOption("nl", "Dutch"),
        LanguageOption("uk", "Ukrainian"),
        LanguageOption("ru", "Russian"),
        LanguageOption("ar", "Arabic"),
        LanguageOption("hi", "Hindi"),
        LanguageOption("ja", "Japanese"),
        LanguageOption("ko", "Korean"),
        LanguageOption("zh-HK", "Chinese (Cantonese)"),
        LanguageOption("tr", "Turkish"),
        LanguageOption("sv", "Swedish"),
        LanguageOption("no", "Norwegian"),
        LanguageOption("ro", "Romanian"),
        LanguageOption("sk", "Slovak"),
        LanguageOption("bg", "Bulgarian"),
        LanguageOption("ca", "Catalan"),
        LanguageOption("bn", "Bengali"),
        LanguageOption("vi", "Vietnamese"),
        LanguageOption("th", "Thai"),
    )

    /**
     * Lowercased keys make lookups case-insensitive, so "ZH-hk" finds the "zh-HK" entry.
     */
    private val byCode = all.associateBy { it.code.lowercase() }

    fun sanitize(value: String?): String {
        val candidate = value.orEmpty().trim()
        // Null or blank input becomes "" and misses the map, so both " ZH-hk " and "xx" resolve:
        // the first to "zh-HK", the second to "en".
        return byCode[candidate.lowercase()]?.code ?: DEFAULT_LANGUAGE
    }

    fun labelFor(value: String?): String {
        return byCode[sanitize(value).lowercase()]?.label ?: byCode.getValue(DEFAULT_LANGUAGE).label
    }

    /**
     * Must stay lowercase and present in all, or getValue in labelFor throws
     * NoSuchElementException.
     */
    private const val DEFAULT_LANGUAGE = "en"
}
