package com.evtaria.noryokudo.core

import kotlin.random.Random

/**
 * Pure helpers for the passive quiz: the display-window and pacing readiness checks, plus the
 * image, sample-size and next-card choosers.
 */
object PassiveLogic {
    /**
     * A show may come up to this many seconds early, e.g. a 600 s interval allows 540 s.
     */
    const val SLACK_SECONDS = 60

    /** True if hour h (0-23) falls inside [start, end); equal start/end means always on. */
    fun inWindow(hour: Int, start: Int, end: Int): Boolean =
        when {
            // start > end wraps midnight, e.g. 22 to 6 covers 22-23 and 0-5.
            start == end -> true
            start < end -> hour in start until end
            else -> hour >= start || hour < end
        }

    /** Whether the quiz may appear now. */
    fun canShow(
        enabled: Boolean,
        hour: Int,
        start: Int,
        end: Int,
        shownToday: Int,
        dailyCap: Int,
        nowUnix: Long,
        lastShownUnix: Long,
        intervalSeconds: Int,
    ): Boolean {
        if (!enabled || !inWindow(hour, start, end)) return false
        if (shownToday >= dailyCap) return false
        // With lastShownUnix 0 the gap is huge, so a first show passes.
        return (nowUnix - lastShownUnix) >= (intervalSeconds - SLACK_SECONDS)
    }

    /** Pick the first non-SVG image URL. null if all SVG. */
    fun pickImage(urls: List<String>?): String? =
        urls?.firstOrNull { !isSvg(it) }

    fun isSvg(url: String): Boolean {
        // The query string is dropped, so "a.svg?v=1" counts as SVG.
        val path = url.substringBefore('?')
        return path.endsWith(".svg", ignoreCase = true)
    }

    /** Largest power-of-two sample size that keeps the longer side >= maxSide. */
    fun sampleSize(w: Int, h: Int, maxSide: Int = 1024): Int {
        val m = maxOf(w, h)
        if (m <= 0) return 1
        var s = 1
        // Halves while the longer side stays >= maxSide, e.g. 4000 px with 1024 gives 2 (2000 px).
        while (m / (s * 2) >= maxSide) s *= 2
        return s
    }

    /**
     * Choose the next card, avoiding the last shown where possible. Prefers a due card other than
     * the last; otherwise picks at random among the other cards, or among all cards if there are
     * no others.
     */
    fun <T> pickNext(
        due: List<T>,
        all: List<T>,
        lastId: String?,
        id: (T) -> String,
        random: (List<T>) -> T? = { it.randomOrNull(Random) },
    ): T? =
        due.firstOrNull { id(it) != lastId }
            ?: all.filter { id(it) != lastId }.let { if (it.isNotEmpty()) random(it) else random(all) }
}
