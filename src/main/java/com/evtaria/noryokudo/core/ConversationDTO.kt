package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Top-level structure of a conversation. */
@Serializable
data class ConversationDTO(
    val id: String,
    val level: String = "",
    @SerialName("category_name")
    val categoryName: String          = "",
    val title: String                 = "",
    @SerialName("situation_vi")
    val situationVi: String           = "",
    val turns: List<DialogueTurnDTO>  = emptyList(),
    @SerialName("key_points_vi")
    val keyPointsVi: List<String>     = emptyList(),
    @SerialName("cultural_tips_vi")
    val culturalTipsVi: String?       = null
)
