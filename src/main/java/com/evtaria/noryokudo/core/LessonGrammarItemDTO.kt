/*
 * Holds one lesson grammar item as a serializable value, together with its example sentences.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.Serializable

/**
 * Decoding needs id, pattern, meaning, usage and formula; if examples, mnemonic or reading are
 * absent, they take their defaults.
 */
@Serializable
data class LessonGrammarItemDTO(
    val id: String,
    val pattern: String,
    val meaning: String,
    val usage: String,
    val formula: String,
    val examples: List<LessonGrammarExampleDTO> = emptyList(),
    val mnemonic: String? = null,
    val reading: String? = null
)
