/*
 * Carries a sync push result of server time, accepted log count, changed and deleted cards and
 * session state, decoded from snake_case JSON keys.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing updated_cards key decodes as an empty list, while a missing deleted_cards or
 * session_active key decodes as null.
 */
@Serializable
data class SyncPushResponse(
    @SerialName("server_time") val serverTime: String,
    @SerialName("logs_accepted") val logsAccepted: Int,
    @SerialName("updated_cards") val updatedCards: List<CardSyncDTO> = emptyList(),
    @SerialName("deleted_cards") val deletedCards: List<String>? = null,
    @SerialName("session_active") val sessionActive: Boolean? = null
)
