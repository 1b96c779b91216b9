/*
 * Holds one exam task's summary as a serializable record; every field has a default, so missing
 * JSON keys still decode.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * taskLabel is read from and written to the JSON key task_label.
 */
@Serializable
data class ExamTaskSummaryDTO(
    val task: String = "",
    @SerialName("task_label")
    val taskLabel: String = "",
    val count: Int = 0
)
