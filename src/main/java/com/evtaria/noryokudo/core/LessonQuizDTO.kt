/*
 * Plain kotlinx-serializable record for one lesson quiz item, whose JSON keys match the property
 * names exactly.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.Serializable

@Serializable
data class LessonQuizDTO(
    val q: String,
    val options: List<String>,
    val correct: Int,
    val explain: String
)
