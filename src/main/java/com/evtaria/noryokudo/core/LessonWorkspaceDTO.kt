package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Workspace contents of a single lesson.
 */
@Serializable
data class LessonWorkspaceDTO(
    @SerialName("course_id") val courseId: String,
    @SerialName("lesson_no") val lessonNo: Int,
    val title: String,
    @SerialName("description_vi") val descriptionVi: String,
    @SerialName("is_review_block") val isReviewBlock: Boolean,
    val vocab: List<LessonVocabItemDTO> = emptyList(),
    val kanji: List<LessonKanjiItemDTO> = emptyList(),
    val grammar: List<LessonGrammarItemDTO> = emptyList(),
    val reading: LessonReadingDTO? = null,
    val quiz: List<LessonQuizDTO> = emptyList()
)
