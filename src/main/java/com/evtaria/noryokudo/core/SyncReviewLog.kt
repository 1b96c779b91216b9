/*
 * Serializable review record whose snake_case keys item_key, reviewed_at and duration_ms map to
 * camelCase properties.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input without duration_ms still decodes with durationMs null, but the other four fields are
 * required.
 */
@Serializable
data class SyncReviewLog(
    val id: String,
    @SerialName("item_key") val itemKey: String,
    val rating: String,
    @SerialName("reviewed_at") val reviewedAt: String,
    @SerialName("duration_ms") val durationMs: Int? = null,
)
