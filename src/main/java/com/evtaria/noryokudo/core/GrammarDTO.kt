/*
 * Holds one grammar entry decoded from JSON; every field has a default, so entries with missing
 * keys still decode.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GrammarDTO(
    val id: Int? = null,
    val pattern: String = "",
    @SerialName("meaning_en") val meaningEn: String = "",
    @SerialName("explanation_vi") val explanationVi: String = "",
    @SerialName("gloss_i18n") val glossI18n: Map<String, String> = emptyMap(),
    val level: String? = null,
) {
    /**
     * An empty glossI18n entry counts as absent; e.g. "fr" with no gloss uses meaningEn, or
     * explanationVi when meaningEn is empty.
     */
    fun meaningFor(lang: String): String =
        glossI18n[lang]?.takeIf { it.isNotEmpty() }
            ?: when (lang) { "vi" -> explanationVi; else -> meaningEn.ifEmpty { explanationVi } }

    val meaning: String get() = meaningFor(Prefs.glossLang.value)
    val usage: String get() = explanationVi
}
