/*
 * Scores a user stroke against a reference median: coverage is the share of median points that
 * have a user point within tolerance, and the stroke passes only if coverage reaches
 * coverageNeeded and the direction check holds. Both thresholds are mutable state on this
 * singleton.
 */
package com.evtaria.noryokudo.core

import kotlin.math.hypot

/**
 * 描き順ロジック。
 * 判定はストローク毎ではなく「正解線の網羅率」と書き始めの向きで行う。
 */
object StrokeJudge {
    /** 正解線の点とユーザーの点を一致とみなす距離の許容値 */
    var tolerance: Float = 64f
    /** 正解線の何割をなぞれば合格とするか */
    var coverageNeeded: Float = 0.65f

    data class Result(val ok: Boolean, val coverage: Double, val rightDirection: Boolean)

    fun judge(user: List<Pair<Float, Float>>, median: List<Pair<Float, Float>>): Result {
        /**
         * Empty input fails early, before first() or dividing by zero.
         */
        if (user.isEmpty() || median.isEmpty()) return Result(false, 0.0, false)
        var covered = 0
        for (m in median) {
            var best = Float.MAX_VALUE
            for (u in user) {
                val d = hypot(m.first - u.first, m.second - u.second)
                if (d < best) best = d
                if (best < tolerance) break
            }
            if (best < tolerance) covered++
        }
        /**
         * For example, 13 of 20 median points covered gives 0.65, which just passes at the default
         * threshold.
         */
        val coverage = covered.toDouble() / median.size.toDouble()
        // 始点チェック: 正解の始点/終点どちらに近いか
        val u0 = user.first()
        val s0 = median.first()
        val sN = median.last()
        val dStart = hypot(u0.first - s0.first, u0.second - s0.second)
        val dEnd = hypot(u0.first - sN.first, u0.second - sN.second)
        // 始点が終点より (tolerance を超えて) 遠い場合は向き逆として不合格
        val rightDirection = dStart <= dEnd + tolerance
        return Result(coverage >= coverageNeeded && rightDirection, coverage, rightDirection)
    }
}
