package com.evtaria.noryokudo.ui

import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.PassiveLogic
import com.evtaria.noryokudo.core.PassiveVocabDTO

/**
 * Resolves an illustrative image for a passive-listening deck card: searches the
 * KB for a matching entry and picks one of its images. Returns null on any failure.
 */
internal suspend fun passiveDeckImage(dto: PassiveVocabDTO): String? = runCatching {
    // Only the first five hits are checked, and the first whose expression or reading matches
    // wins, even if a different word shares the reading.
    NoryokudoApi.searchVocab(dto.expression, limit = 5)
        .firstOrNull { it.expression == dto.expression || it.reading == dto.reading }
        ?.let { PassiveLogic.pickImage(it.imageUrls) }
}.getOrNull()
