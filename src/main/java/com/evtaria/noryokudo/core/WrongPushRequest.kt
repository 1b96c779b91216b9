/*
 * Serializable payload pairing one userId with a list of WrongEntryDTO items.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.Serializable

@Serializable
data class WrongPushRequest(
    val userId: String,
    val items: List<WrongEntryDTO>,
)
