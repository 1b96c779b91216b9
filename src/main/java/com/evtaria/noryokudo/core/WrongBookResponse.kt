/*
 * Holds a serializable list of wrongly answered entries, decoding a missing items field as empty.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.Serializable

@Serializable
data class WrongBookResponse(
    val items: List<WrongEntryDTO> = emptyList(),
)
