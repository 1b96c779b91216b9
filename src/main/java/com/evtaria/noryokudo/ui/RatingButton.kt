package com.evtaria.noryokudo.ui

/**
 * Data class, so buttons with equal label, rating and colorKey compare equal.
 */
data class RatingButton(val label: String, val rating: Int, val colorKey: Int)
