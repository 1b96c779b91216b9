package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Every field has a default, so a JSON object missing any key still decodes; the getters below
 * have no backing field and are not serialized.
 */
@Serializable
data class KanjiDTO(
    val ch: String = "",                       // 漢字 (char)
    val level: String? = null,
    val strokes: Int? = null,                  // số nét
    @SerialName("on_readings") val onReadings: List<String> = emptyList(),
    @SerialName("kun_readings") val kunReadings: List<String> = emptyList(),
    @SerialName("han_viet") val hanViets: List<String> = emptyList(),
    @SerialName("meanings_vi") val meaningsVi: List<String> = emptyList(),
    @SerialName("meanings_en") val meaningsEn: List<String> = emptyList(),
    @SerialName("gloss_i18n") val glossI18n: Map<String, String> = emptyMap(),
    val radicals: List<String> = emptyList(),
    @SerialName("structure_formula") val structureFormula: String? = null,
    @SerialName("mnemonic_vi") val mnemonicVi: String? = null,
    // Chuỗi JSON; đọc qua radicalBreakdown.
    @SerialName("radical_breakdown_json") val radicalBreakdownJson: String? = null,
    // Từ liên quan.
    @SerialName("related_words") val relatedWords: List<RelatedWordDTO>? = null,
    // Ảnh minh hoạ — null = chưa có.
    @SerialName("image_url") val imageUrl: String? = null,
) {
    /** Âm Hán Việt nối bằng dấu cách. */
    val hv: String get() = hanViets.joinToString(" ")

    /** Âm On nối bằng 、. */
    val on: String get() = onReadings.joinToString("、")

    /** Âm Kun nối bằng 、. */
    val kun: String get() = kunReadings.joinToString("、")

    /** Nghĩa theo ngôn ngữ [lang]. Ưu tiên [glossI18n]; với "en" thử nghĩa tiếng Anh
     *  đầu tiên; sau đó nghĩa tiếng Việt đầu tiên, rồi tiếng Anh, cuối cùng là "". */
    fun meaningFor(lang: String): String =
        glossI18n[lang].takeIf { !it.isNullOrEmpty() }
            ?: meaningsEn.takeIf { lang == "en" }?.firstOrNull().takeIf { !it.isNullOrEmpty() }
            ?: meaningsVi.firstOrNull()
            ?: meaningsEn.firstOrNull()
            ?: ""

    /** Nghĩa theo ngôn ngữ user đã chọn (đọc Prefs mỗi lần gọi). */
    val meaning: String get() = meaningFor(Prefs.glossLang.value)

    /** Decode [radicalBreakdownJson]. Null hoặc lỗi → danh sách rỗng. */
    val radicalBreakdown: List<RadicalPieceDTO> get() {
        // Null means no breakdown stored, so the empty list comes back without parsing.
        val raw = radicalBreakdownJson ?: return emptyList()
        return try {
            // The string is parsed again on every read and the result is not cached, so callers
            // reading it often should keep the list.
            Json.decodeFromString(
                ListSerializer(RadicalPieceDTO.serializer()),
                raw,
            )
        } catch (_: Throwable) {
            // Malformed JSON and a null field both end here as an empty list, so callers cannot
            // tell them apart.
            emptyList()
        }
    }
}
