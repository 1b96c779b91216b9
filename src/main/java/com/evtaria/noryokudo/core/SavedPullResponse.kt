package com.evtaria.noryokudo.core

import kotlinx.serialization.Serializable

/**
 * Response carrying a list of saved items; `items` is empty when absent.
 */
@Serializable
data class SavedPullResponse(
    val items: List<SavedItemDTO> = emptyList(),
)
