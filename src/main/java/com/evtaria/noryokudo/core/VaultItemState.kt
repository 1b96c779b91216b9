package com.evtaria.noryokudo.core

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One Vault row. `item_key` is the item's stable key.
 *
 * [due] is recomputed locally from [dueUnix] on each access, so it follows the current clock.
 */
@Serializable
data class VaultItemState(
    @SerialName("item_type") val itemType: String,
    @SerialName("item_key") val itemKey: String,
    @SerialName("term_display") val termDisplay: String,
    val reading: String? = null,
    @SerialName("han_viet") val hanViet: String? = null,
    @SerialName("meaning_vi") val meaningVi: String? = null,
    val level: String = "",
    val stability: Float = 0f,
    val difficulty: Float = 0f,
    val reps: Long = 0,
    val lapses: Long = 0,
    @SerialName("fsrs_state") val fsrsState: Int = 0,
    @SerialName("due_unix") val dueUnix: Double,
    @SerialName("last_review_unix") val lastReviewUnix: Double? = null,
) {
    /**
     * Milliseconds are divided by 1000.0 to compare in fractional seconds, matching dueUnix; an
     * item exactly at its due time counts as due, e.g. dueUnix 1500.0 at 1,500,000 ms.
     */
    val due: Boolean get() = dueUnix <= System.currentTimeMillis() / 1000.0

    /** "type:key", the key lesson items, sync logs and the Rapid caches use. */
    val cacheKey: String get() = "$itemType:$itemKey"
}
