package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One vocab entry.
 */
@Serializable
data class VocabDTO(
    val id: Int? = null,
    /** kanji/kana form (e.g. 歩く). */
    val expression: String = "",
    val reading: String = "",
    @SerialName("han_viet") val hanViet: String? = null,
    @SerialName("gloss_vi") val glossVi: List<String> = emptyList(),
    @SerialName("gloss_en") val glossEn: List<String> = emptyList(),
    @SerialName("gloss_i18n") val glossI18n: Map<String, String> = emptyMap(),
    val levels: List<String> = emptyList(),          // ["N5"], ["N4"]
    val pos: List<String> = emptyList(),             // ["noun"], ["verb"]
    @SerialName("mnemonic_vi") val mnemonicVi: String? = null,
    @SerialName("image_urls") val imageUrls: List<String> = emptyList(),
    /** Japanese example sentence. */
    @SerialName("ex_ja") val exJa: String = "",
    @SerialName("ex_vi") val exVi: String = "",
) {
    // Aliases for UI code.
    val term: String get() = expression
    /**
     * Reads the preference on every access.
     */
    val meaning: String get() = meaningFor(Prefs.glossLang.value)

    // Gloss in the requested language, falling back to Vietnamese, English, then any gloss.
    fun meaningFor(lang: String): String {
        // Copy so the Vietnamese and English fallbacks never write into glossI18n.
        val g = HashMap(glossI18n)
        // An existing glossI18n entry wins; only a non-empty first list item fills a missing key.
        if (g["vi"] == null) glossVi.firstOrNull()?.takeIf { it.isNotEmpty() }?.let { g["vi"] = it }
        if (g["en"] == null) glossEn.firstOrNull()?.takeIf { it.isNotEmpty() }?.let { g["en"] = it }
        // E.g. lang "en", glossVi ["đi bộ"], no English gloss gives "đi bộ"; no gloss at all gives
        // "".
        return g[lang] ?: g["vi"] ?: g["en"] ?: g.values.firstOrNull() ?: ""
    }
    /**
     * Null when levels is empty.
     */
    val level: String? get() = levels.firstOrNull()
    val hanVietDisplay: String get() = hanViet ?: ""
}
