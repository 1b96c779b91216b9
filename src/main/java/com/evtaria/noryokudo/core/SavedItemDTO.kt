package com.evtaria.noryokudo.core

import kotlinx.serialization.Serializable

/**
 * A saved item in its serialized form. Only `id`, `kind`, `key` and `title`
 * are required; the remaining fields fall back to their defaults when absent.
 */
@Serializable
data class SavedItemDTO(
    val id: String,
    val kind: String,
    val key: String,
    val title: String,
    val subtitle: String = "",
    val meaning: String = "",
    val level: String = "",
    val note: String? = null,
    val addedAt: String? = null,
)
