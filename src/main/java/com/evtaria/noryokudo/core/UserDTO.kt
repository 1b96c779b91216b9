package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ──────────────── Data Transfer Objects ────────────────

@Serializable
data class UserDTO(
    val id: Int,
    val email: String,
    val name: String,
    @SerialName("target_level") val targetLevel: String,
    @SerialName("is_vip") val isVip: Boolean,
    @SerialName("vip_expires_at") val vipExpiresAt: String? = null,
    val provider: String,
    @SerialName("avatar_url") val avatarUrl: String? = null,
    @SerialName("theme_pref") val themePref: String? = null,
    @SerialName("email_verified") val emailVerified: Boolean? = null,
    @SerialName("session_token") val sessionToken: String? = null,
)
