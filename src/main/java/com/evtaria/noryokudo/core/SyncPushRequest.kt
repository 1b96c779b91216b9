/*
 * Serializable sync push body that carries new review logs and local card updates; @SerialName
 * maps each property to a snake_case JSON key, and the nullable fields default to null so decoding
 * tolerates their absence.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncPushRequest(
    @SerialName("client_id") val clientId: String,
    @SerialName("user_id") val userId: String,
    @SerialName("last_synced_at") val lastSyncedAt: String? = null,
    @SerialName("new_logs") val newLogs: List<SyncReviewLog>,
    @SerialName("local_card_updates") val localCardUpdates: List<CardSyncDTO>,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("device_type") val deviceType: String? = null,
)
