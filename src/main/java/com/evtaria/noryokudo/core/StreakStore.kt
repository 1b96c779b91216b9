package com.evtaria.noryokudo.core

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Tracks the consecutive-study streak, the streak freezes and the per-day review counts.
 */
object StreakStore {
    private const val PREFS = "noryokudo.streak"
    private const val KEY_STREAK = "days"
    private const val KEY_LAST = "last_day"
    private const val KEY_FREEZE = "freezes"
    private const val CARDS_PREFIX = "cards_"      // cards_yyyy-MM-dd -> review count that day
    private const val KEY_GOAL = "daily_goal"      // daily review target
    private lateinit var prefs: SharedPreferences

    private val _streak = MutableStateFlow(0)
    val streak: StateFlow<Int> = _streak

    private val _freezes = MutableStateFlow(1)   // starts with one freeze
    val freezes: StateFlow<Int> = _freezes

    private val _todayCount = MutableStateFlow(0)
    val todayCount: StateFlow<Int> = _todayCount

    /** Daily review goal, stored locally and included in the sync payload. */
    var dailyGoal: Int
        get() = prefs.getInt(KEY_GOAL, 20)
        set(v) { prefs.edit().putInt(KEY_GOAL, v).apply(); AccountState.changed("streak") }

    private val fmt = DateTimeFormatter.ISO_LOCAL_DATE
    private fun dayKey(d: LocalDate = LocalDate.now()) = d.format(fmt)
    private var lastStudyDay: String? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The default of 1 matches the starting value of _freezes and what reset writes.
        _freezes.value = prefs.getInt(KEY_FREEZE, 1)
        lastStudyDay = prefs.getString(KEY_LAST, null)
        // lastStudyDay and freezes must be loaded first, because aliveOrZero reads both.
        _streak.value = aliveOrZero(prefs.getInt(KEY_STREAK, 0))
        _todayCount.value = prefs.getInt(CARDS_PREFIX + dayKey(), 0)
    }

    /** Effective streak now — lapses to 0 if you missed a day (without a freeze), without needing
     *  a study session to discover it. */
    private fun aliveOrZero(days: Int): Int {
        val today = LocalDate.now()
        // If the last study day was two days ago and a freeze is left, the streak stays alive. If
        // the gap is any longer, it reads as 0. The stored count is not changed.
        val alive = lastStudyDay == dayKey(today) ||
            lastStudyDay == dayKey(today.minusDays(1)) ||
            (lastStudyDay == dayKey(today.minusDays(2)) && _freezes.value > 0)
        return if (alive) days else 0
    }

    /** Records one reviewed card for today, and credits the streak once per day (resuming from a
     *  freeze if you missed a day). On a calendar-day rollover the daily count is reloaded for the
     *  new day; a missed day without a freeze resets the streak. */
    fun recordReview(now: LocalDate = LocalDate.now()) {
        val today = dayKey(now)
        // Only the first review of a calendar day touches the streak; later reviews just add to
        // the count.
        if (lastStudyDay != today) {
            val yesterday = dayKey(now.minusDays(1))
            val twoDaysAgo = dayKey(now.minusDays(2))
            val previous = _streak.value
            val next = when {
                lastStudyDay == yesterday -> previous + 1                       // consecutive day
                // A freeze covers exactly one missed day. For example, a streak of 5, last studied
                // two days ago, with 1 freeze, becomes 6 with 0 freezes.
                lastStudyDay == twoDaysAgo && _freezes.value > 0 -> {            // missed one → spend a freeze
                    _freezes.value -= 1
                    prefs.edit().putInt(KEY_FREEZE, _freezes.value).apply()
                    previous + 1
                }
                else -> 1                                                        // fresh start
            }
            _streak.value = next
            lastStudyDay = today
            prefs.edit().putString(KEY_LAST, today).putInt(KEY_STREAK, _streak.value).apply()
            // If the app stays open past midnight, _todayCount still holds the previous day's
            // total.
            _todayCount.value = prefs.getInt(CARDS_PREFIX + today, 0)           // load the stored count for the new day
        }
        _todayCount.value += 1                                                   // count this card for today
        prefs.edit().putInt(CARDS_PREFIX + today, _todayCount.value).apply()
        AccountState.changed("streak")
    }

    /** Snapshot for the sync payload, including the stored per-day card counts. */
    fun exportJson(): JsonElement = buildJsonObject {
        put("days", _streak.value)
        put("lastDay", lastStudyDay)
        put("freezes", _freezes.value)
        put("dailyGoal", dailyGoal)
        put("cards", buildJsonObject {
            // Only Int values under the cards_ prefix are exported; the day part of the key
            // becomes the field name.
            prefs.all.forEach { (k, v) ->
                if (k.startsWith(CARDS_PREFIX) && v is Int) put(k.removePrefix(CARDS_PREFIX), v)
            }
        })
    }

    /** Adopt a remote streak doc. */
    fun applyRemote(el: JsonElement) {
        val o = el as? JsonObject ?: return
        prefs.edit().apply {
            var remoteDays: Int? = null
            o["days"]?.jsonPrimitive?.intOrNull?.let { remoteDays = it; putInt(KEY_STREAK, it) }
            if (o.containsKey("lastDay")) {
                // A non-string or empty lastDay clears the local day. An absent key leaves the
                // local day unchanged.
                lastStudyDay = o["lastDay"]?.jsonPrimitive?.takeIf { it.isString }?.content?.ifEmpty { null }
                putString(KEY_LAST, lastStudyDay)
            }
            o["freezes"]?.jsonPrimitive?.intOrNull?.let { _freezes.value = it; putInt(KEY_FREEZE, it) }
            // Recompute AFTER adopting lastDay+freezes so a gap isn't resurrected from freezes alone.
            // The stored KEY_STREAK stays the raw remote count.
            remoteDays?.let { _streak.value = aliveOrZero(it) }
            o["dailyGoal"]?.jsonPrimitive?.intOrNull?.let { putInt(KEY_GOAL, it) }
            (o["cards"] as? JsonObject)?.forEach { (day, v) ->
                v.jsonPrimitive.intOrNull?.let { putInt(CARDS_PREFIX + day, it) }
            }
        }.apply()
        // apply() updates the in-memory preferences at once, so this reads the merged count for
        // today.
        _todayCount.value = prefs.getInt(CARDS_PREFIX + dayKey(), 0)
    }

    /** Review counts for the most recent [days] days, oldest→newest. */
    fun dailyCounts(days: Int, now: LocalDate = LocalDate.now()): List<Int> =
        (days - 1 downTo 0).map { off -> prefs.getInt(CARDS_PREFIX + dayKey(now.minusDays(off.toLong())), 0) }

    fun reset() {
        // This also clears the daily goal, which reads as 20 afterwards.
        prefs.edit().clear().apply()
        _streak.value = 0; _freezes.value = 1; _todayCount.value = 0
        lastStudyDay = null
        prefs.edit().putInt(KEY_FREEZE, 1).apply()
        AccountState.changed("streak")
    }
}
