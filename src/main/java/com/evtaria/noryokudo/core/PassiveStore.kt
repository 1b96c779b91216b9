/*
 * Holds the passive-learning settings and daily display counters in Compose state objects backed
 * by a private SharedPreferences file, so the UI reads them reactively and the values survive
 * restarts. init must run before any other member, because each one reads or writes prefs. Setters
 * and recordShown update the state and prefs together and then call sync, which reports a
 * "passive" change to AccountState. exportJson and applyRemote carry the same values to and from
 * JSON, and applyRemote does not call sync. The daily count is tied to a stored ISO date string
 * and reads as zero once that date is not today.
 */
package com.evtaria.noryokudo.core

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Passive learning settings + counters; changes sync via AccountState.
 * "shown today" resets when the date rolls.
 */
object PassiveStore {
    private const val FILE = "nk_passive"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_INTERVAL = "interval_seconds"
    private const val KEY_START = "start_hour"
    private const val KEY_END = "end_hour"
    private const val KEY_IMAGE = "include_image"
    private const val KEY_HV = "include_hanviet"
    private const val KEY_EXAMPLE = "include_example"
    private const val KEY_SOUND = "sound_enabled"
    private const val KEY_CAP = "daily_cap"
    private const val KEY_SHOWN = "shown_today"
    private const val KEY_SHOWN_DAY = "shown_day"
    private const val KEY_LAST = "last_shown_unix"
    private const val KEY_LAST_CARD = "last_card"

    /**
     * Set only in init; touching any member that uses prefs before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    /** Key of the most recently shown card. */
    var lastCardKey: String? = null
        private set

    /**
     * These initial values match the defaults init passes to prefs, so state looks the same before
     * and after a first load.
     */
    val enabled = mutableStateOf(true)
    val intervalSeconds = mutableIntStateOf(900)
    val startHour = mutableIntStateOf(8)
    val endHour = mutableIntStateOf(22)
    val includeImage = mutableStateOf(true)
    val includeHanViet = mutableStateOf(true)
    val includeExample = mutableStateOf(true)
    val soundEnabled = mutableStateOf(false)
    val dailyCap = mutableIntStateOf(40)
    /** Count shown on today's date (reset when the date rolls). */
    val shownToday = mutableIntStateOf(0)
    /**
     * Seconds since the epoch (callers pass currentTimeMillis / 1000); 0 means nothing has been
     * recorded yet.
     */
    val lastShownUnix = mutableLongStateOf(0L)

    fun init(context: Context) {
        prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        enabled.value = prefs.getBoolean(KEY_ENABLED, true)
        intervalSeconds.intValue = prefs.getInt(KEY_INTERVAL, 900)
        startHour.intValue = prefs.getInt(KEY_START, 8)
        endHour.intValue = prefs.getInt(KEY_END, 22)
        includeImage.value = prefs.getBoolean(KEY_IMAGE, true)
        includeHanViet.value = prefs.getBoolean(KEY_HV, true)
        includeExample.value = prefs.getBoolean(KEY_EXAMPLE, true)
        soundEnabled.value = prefs.getBoolean(KEY_SOUND, false)
        dailyCap.intValue = prefs.getInt(KEY_CAP, 40)
        lastShownUnix.longValue = prefs.getLong(KEY_LAST, 0L)
        lastCardKey = prefs.getString(KEY_LAST_CARD, null)
        // Runs last so the count is checked against today's date rather than taken as stored.
        refreshShown()
    }

    /**
     * Compares the stored day with LocalDate.now() in ISO form. For example, a count of 12 saved
     * yesterday reads as 0 today. Prefs are not rewritten here, so the old count stays on disk
     * until recordShown replaces it.
     */
    private fun refreshShown() {
        val today = LocalDate.now().toString()
        shownToday.intValue =
            if (prefs.getString(KEY_SHOWN_DAY, null) == today) prefs.getInt(KEY_SHOWN, 0) else 0
    }

    private fun edit(block: SharedPreferences.Editor.() -> Unit) {
        // Each call is its own editor, committed asynchronously with apply(). applyRemote
        // therefore writes field by field.
        prefs.edit().apply(block).apply()
    }

    fun setEnabled(v: Boolean) { enabled.value = v; edit { putBoolean(KEY_ENABLED, v) }; sync() }
    /**
     * Interval is clamped to 10..7200 seconds, so 5 becomes 10 and 9000 becomes 7200. The hour
     * setters clamp to 0..23, and dailyCap is stored unclamped.
     */
    fun setIntervalSeconds(v: Int) { intervalSeconds.intValue = v.coerceIn(10, 7200); edit { putInt(KEY_INTERVAL, intervalSeconds.intValue) }; sync() }
    fun setStartHour(v: Int) { startHour.intValue = v.coerceIn(0, 23); edit { putInt(KEY_START, startHour.intValue) }; sync() }
    fun setEndHour(v: Int) { endHour.intValue = v.coerceIn(0, 23); edit { putInt(KEY_END, endHour.intValue) }; sync() }
    fun setIncludeImage(v: Boolean) { includeImage.value = v; edit { putBoolean(KEY_IMAGE, v) }; sync() }
    fun setIncludeHanViet(v: Boolean) { includeHanViet.value = v; edit { putBoolean(KEY_HV, v) }; sync() }
    fun setIncludeExample(v: Boolean) { includeExample.value = v; edit { putBoolean(KEY_EXAMPLE, v) }; sync() }
    fun setSoundEnabled(v: Boolean) { soundEnabled.value = v; edit { putBoolean(KEY_SOUND, v) }; sync() }
    fun setDailyCap(v: Int) { dailyCap.intValue = v; edit { putInt(KEY_CAP, v) }; sync() }

    /**
     * Refreshes first so that a date change since the last call resets the count before the cap is
     * checked. The decision itself is made by PassiveLogic.canShow, using the current local hour.
     */
    fun canShowNow(nowUnix: Long = System.currentTimeMillis() / 1000): Boolean {
        refreshShown()
        return PassiveLogic.canShow(
            enabled.value,
            LocalTime.now().hour,
            startHour.intValue,
            endHour.intValue,
            shownToday.intValue,
            dailyCap.intValue,
            nowUnix,
            lastShownUnix.longValue,
            intervalSeconds.intValue,
        )
    }

    fun recordShown(nowUnix: Long = System.currentTimeMillis() / 1000, cardId: String? = null) {
        val today = LocalDate.now().toString()
        // Refreshing before the increment makes the first show of a new day write 1 with today's
        // date. For example, a stored 12 from yesterday becomes 0, then 1.
        refreshShown()
        shownToday.intValue += 1
        lastShownUnix.longValue = nowUnix
        // A null cardId keeps the previous key, both in memory and in prefs.
        if (cardId != null) lastCardKey = cardId
        edit {
            putString(KEY_SHOWN_DAY, today)
            putInt(KEY_SHOWN, shownToday.intValue)
            putLong(KEY_LAST, nowUnix)
            if (cardId != null) putString(KEY_LAST_CARD, cardId)
        }
        sync()
    }

    private fun sync() { AccountState.changed("passive") }

    /**
     * shownDay comes straight from prefs and is null until something has been recorded.
     * lastCardKey is not exported.
     */
    fun exportJson(): JsonElement = buildJsonObject {
        put("enabled", enabled.value); put("intervalSeconds", intervalSeconds.intValue)
        put("startHour", startHour.intValue); put("endHour", endHour.intValue)
        put("includeImage", includeImage.value); put("includeHanViet", includeHanViet.value)
        put("includeExample", includeExample.value); put("soundEnabled", soundEnabled.value)
        put("dailyCap", dailyCap.intValue); put("shownToday", shownToday.intValue)
        put("shownDay", prefs.getString(KEY_SHOWN_DAY, null))
        put("lastShownUnix", lastShownUnix.longValue)
    }

    fun applyRemote(el: JsonElement) {
        // Input that is not a JSON object is ignored. Any key that is missing or of the wrong type
        // leaves its local value unchanged.
        val o = el as? JsonObject ?: return
        o["enabled"]?.jsonPrimitive?.booleanOrNull?.let { enabled.value = it; edit { putBoolean(KEY_ENABLED, it) } }
        o["intervalSeconds"]?.jsonPrimitive?.intOrNull?.let { intervalSeconds.intValue = it; edit { putInt(KEY_INTERVAL, it) } }
        o["startHour"]?.jsonPrimitive?.intOrNull?.let { startHour.intValue = it; edit { putInt(KEY_START, it) } }
        o["endHour"]?.jsonPrimitive?.intOrNull?.let { endHour.intValue = it; edit { putInt(KEY_END, it) } }
        o["includeImage"]?.jsonPrimitive?.booleanOrNull?.let { includeImage.value = it; edit { putBoolean(KEY_IMAGE, it) } }
        o["includeHanViet"]?.jsonPrimitive?.booleanOrNull?.let { includeHanViet.value = it; edit { putBoolean(KEY_HV, it) } }
        o["includeExample"]?.jsonPrimitive?.booleanOrNull?.let { includeExample.value = it; edit { putBoolean(KEY_EXAMPLE, it) } }
        o["soundEnabled"]?.jsonPrimitive?.booleanOrNull?.let { soundEnabled.value = it; edit { putBoolean(KEY_SOUND, it) } }
        o["dailyCap"]?.jsonPrimitive?.intOrNull?.let { dailyCap.intValue = it; edit { putInt(KEY_CAP, it) } }
        o["lastShownUnix"]?.jsonPrimitive?.longOrNull?.let { lastShownUnix.longValue = it; edit { putLong(KEY_LAST, it) } }
        // shownDay and shownToday go only to prefs. The refreshShown call below then uses the
        // remote count only when the remote day equals today.
        o["shownDay"]?.jsonPrimitive?.content?.let { v -> edit { putString(KEY_SHOWN_DAY, v) } }
        o["shownToday"]?.jsonPrimitive?.intOrNull?.let { v -> edit { putInt(KEY_SHOWN, v) } }
        refreshShown()
    }
}
