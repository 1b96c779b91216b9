/*
 * Serializable record of one finished exam attempt; the id and finish time default to a new UUID
 * and the current instant.
 */
package com.evtaria.noryokudo.core

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class ExamResultDTO(
    val id: String = UUID.randomUUID().toString(),
    val level: String,
    val taskFilter: String? = null,
    val correct: Int,
    val total: Int,
    val seconds: Int,
    val perTask: Map<String, String> = emptyMap(),
    val finishedAt: String = Instant.now().toString()
) {
    /**
     * Integer division truncates, so 7 of 9 gives 77; a zero total gives 0.
     */
    val percent: Int get() = if (total > 0) correct * 100 / total else 0
}
