package com.evtaria.noryokudo.ui

/**
 * Data class, so buttons with equal label, rating and previewIndex compare equal.
 */
data class RatingButton(val label: String, val rating: Int, val previewIndex: Int)
