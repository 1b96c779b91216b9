package com.evtaria.noryokudo.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

/** A question answered wrongly, with the picked option and how often it was missed. */
@Serializable
data class WrongEntryDTO(
    val question: ExamQuestionDTO,
    val picked: Int? = null,
    @EncodeDefault
    val wrongCount: Int = 1,
    val lastWrongAt: String = "",
)
