/*
 * Decodes JSON with an optional status string, null when the key is absent.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.Serializable

@Serializable
data class HealthDTO(
    val status: String? = null,
)
