/*
 * Serializable scheduling result; intervalDays and fsrsState use the snake_case JSON keys
 * interval_days and fsrs_state.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FsrsNextState(
    val stability: Float,
    val difficulty: Float,
    @SerialName("interval_days") val intervalDays: Int,
    @SerialName("fsrs_state") val fsrsState: Int,
)
