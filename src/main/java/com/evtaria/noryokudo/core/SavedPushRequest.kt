/*
 * Bundles a user ID with saved items as one serializable payload.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates the serializer from both constructor properties.
 */
@Serializable
data class SavedPushRequest(
    val userId: String,
    val items: List<SavedItemDTO>
)
