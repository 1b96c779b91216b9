/*
 * Holds one exam question decoded from snake_case JSON keys; every field has a default, so absent
 * keys decode to empty values, and correctIndex turns the stored answer into an options index.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExamQuestionDTO(
    val id: Int = 0,
    val level: String = "",
    val task: String = "",
    @SerialName("task_label")
    val taskLabel: String = "",
    @SerialName("question_title")
    val questionTitle: String = "",
    @SerialName("context_text")
    val contextText: String? = null,
    val question: String = "",
    val options: List<String> = emptyList(),
    @SerialName("correct_answer")
    val correctAnswer: Int = 0,
    @SerialName("explanation_vi")
    val explanationVi: String = "",
    @SerialName("key_ref")
    val keyRef: String? = null,
) {
    /**
     * correctAnswer counts from 1, so 2 gives index 1 (the second option); the default 0 gives -1.
     */
    val correctIndex: Int get() = correctAnswer - 1
}
