/*
 * Serializable record of one keyed item's stability, difficulty, state, counts and dates, with the
 * dates kept as strings. SerialName maps the snake_case JSON keys, and a missing last_review
 * decodes as null.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CardSyncDTO(
    @SerialName("item_key") val itemKey: String,
    val stability: Double,
    val difficulty: Double,
    @SerialName("fsrs_state") val fsrsState: Int,
    val reps: Int,
    val lapses: Int,
    @SerialName("due_date") val dueDate: String,
    @SerialName("last_review") val lastReview: String? = null,
    @SerialName("updated_at") val updatedAt: String
)
