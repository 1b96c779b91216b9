package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One diagnostic question on a root skill, with the fix it prescribes when missed. */
@Serializable
data class RootBottleneckDTO(
    val category: String = "",
    val question: String = "",
    val options: List<String> = emptyList(),
    val answer: String = "",
    val explanation: String = "",
    @SerialName("tested_root") val testedRoot: String = "",
    @SerialName("impact_lexicon_size") val impactLexiconSize: Int = 0,
    val prescription: String = "",
)
