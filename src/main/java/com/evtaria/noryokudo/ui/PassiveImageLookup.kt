package com.evtaria.noryokudo.ui

import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.PassiveLogic
import com.evtaria.noryokudo.core.PassiveVocabDTO

/**
 * Looks up an image for the passive deck: find the word in the KB, then pick an
 * image from it. Returns null on any failure.
 */
internal suspend fun passiveImage(dto: PassiveVocabDTO): String? = runCatching {
    // Null also results when none of the first five hits matches by expression or reading.
    NoryokudoApi.searchVocab(dto.expression, limit = 5)
        .firstOrNull { it.expression == dto.expression || it.reading == dto.reading }
        ?.let { PassiveLogic.pickImage(it.imageUrls) }
}.getOrNull()
