package com.evtaria.noryokudo.ui

/** Một ô kana trong bảng. */
private data class KanaCell(val kana: String, val romaji: String)
