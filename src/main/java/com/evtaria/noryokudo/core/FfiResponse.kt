package com.evtaria.noryokudo.core

import kotlinx.serialization.Serializable

/** Generic envelope for FFI call results. */
@Serializable
data class FfiResponse<T>(
    val success: Boolean,
    val data: T? = null,
    val error: String? = null
)
