/*
 * Keeps the user's settings as Compose state objects, mirrored into a private SharedPreferences
 * file and partly synced as JSON. `init` must run first: it saves the application context and
 * loads each stored value, clamping numbers and parsing course choices. Before that, the setters
 * still change state, but their disk writes do nothing because the context is null. Most setters
 * update the state, save with `apply()` and call `AccountState.changed("prefs")`. `exportJson` and
 * `applyRemote` move part of the same fields to and from a sync payload, and `RapidFrontDisplay`
 * turns stored names back into values with a fallback.
 */
package com.evtaria.noryokudo.core

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object Prefs {
    private const val FILE = "nk_prefs"
    /**
     * Null until `init`. Every write goes through `?.`, so until then changes stay in memory only,
     * and `applyRemote` returns without doing anything.
     */
    private var app: Context? = null

    val glossLang = mutableStateOf("vi")
    val themePref = mutableStateOf("system") // 'system' | 'light' | 'dark'
    /**
     * The range 0..2 is enforced on load, in `setFocusPace` and in `applyRemote`, so readers never
     * see another value.
     */
    val focusPace = mutableStateOf(1)      // 0..2
    /**
     * Maps a level to a course id. On disk it is a string set of "level=id" entries, because
     * SharedPreferences cannot store a map.
     */
    val courseChoice = mutableStateOf<Map<String, String>>(emptyMap())
    /**
     * Clamped to 1..30 seconds. It is not part of `exportJson`, and its setter does not notify
     * `AccountState`, so it stays on this device.
     */
    val rapidIntervalSec = mutableStateOf(3.5f)       // 快速模式出題間隔（秒）
    val reminderEnabled = mutableStateOf(true)        // 提醒推播開關
    // 測驗提示開關
    val hintHideMeaning = mutableStateOf(false)   // 隱藏意味提示
    val hintHideHanViet = mutableStateOf(false)   // 隱藏漢越提示
    val hintHideExample = mutableStateOf(false)   // 隱藏語境例提示
    // Rapid card display: image slot, what each side shows, the sub line (true = reading, false = answer), example furigana
    val rapidShowImage = mutableStateOf(true)
    val rapidFrontDisplay = mutableStateOf(RapidFrontDisplay.TERM)
    val rapidFrontOnback = mutableStateOf(RapidFrontDisplay.BOTH)
    val rapidBlurMeaning = mutableStateOf(true)
    val rapidBlurOnback = mutableStateOf(false)
    val rapidExampleHideKanji = mutableStateOf(false)

    fun init(context: Context) {
        app = context.applicationContext
        val p = app!!.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        // `getString` has a nullable return type, so the elvis operator keeps the state non-null.
        glossLang.value = p.getString("gloss_lang", "vi") ?: "vi"
        themePref.value = p.getString("theme_pref", "system") ?: "system"
        focusPace.value = p.getInt("focus_pace", 1).coerceIn(0, 2)
        rapidIntervalSec.value = p.getFloat("rapid_interval", 3.5f).coerceIn(1f, 30f)
        reminderEnabled.value = p.getBoolean("reminder_enabled", true)
        hintHideMeaning.value = p.getBoolean("hint_hide_meaning", false)
        hintHideHanViet.value = p.getBoolean("hint_hide_hanviet", false)
        hintHideExample.value = p.getBoolean("hint_hide_example", false)
        rapidShowImage.value = p.getBoolean("rapid_show_image", true)
        // An unknown or missing stored name falls back to the same defaults the fields start with:
        // TERM for the front and BOTH for the back.
        rapidFrontDisplay.value = RapidFrontDisplay.of(p.getString("rapid_front_display", null), RapidFrontDisplay.TERM)
        rapidFrontOnback.value = RapidFrontDisplay.of(p.getString("rapid_front_onback", null), RapidFrontDisplay.BOTH)
        rapidBlurMeaning.value = p.getBoolean("rapid_blur_meaning", true)
        rapidBlurOnback.value = p.getBoolean("rapid_blur_onback", false)
        rapidExampleHideKanji.value = p.getBoolean("rapid_example_hide_kanji", false)
        // Each entry is split at its first '='. For example, "N5=c1" gives N5 to c1 and "N4=a=b"
        // gives N4 to "a=b". Entries with no '=' or a leading '=' are dropped. If two entries
        // share a level, `toMap` keeps the last one.
        courseChoice.value = p.getStringSet("course_choice", emptySet())
            ?.mapNotNull { s -> s.indexOf('=').takeIf { it > 0 }?.let { i -> s.substring(0, i) to s.substring(i + 1) } }
            ?.toMap() ?: emptyMap()
    }

    fun setGlossLang(lang: String) {
        glossLang.value = lang
        app?.getSharedPreferences(FILE, Context.MODE_PRIVATE)?.edit()?.putString("gloss_lang", lang)?.apply()
        AccountState.changed("prefs")
    }

    fun setThemePref(pref: String) {
        themePref.value = pref
        app?.getSharedPreferences(FILE, Context.MODE_PRIVATE)?.edit()?.putString("theme_pref", pref)?.apply()
        AccountState.changed("prefs")
    }

    const val THEME_SYSTEM = "system"
    const val THEME_LIGHT = "light"
    const val THEME_DARK = "dark"

    fun setFocusPace(pace: Int) {
        focusPace.value = pace.coerceIn(0, 2)
        app?.getSharedPreferences(FILE, Context.MODE_PRIVATE)?.edit()?.putInt("focus_pace", focusPace.value)?.apply()
        AccountState.changed("prefs")
    }

    fun setRapidInterval(sec: Float) {
        rapidIntervalSec.value = sec.coerceIn(1f, 30f)
        app?.getSharedPreferences(FILE, Context.MODE_PRIVATE)?.edit()?.putFloat("rapid_interval", rapidIntervalSec.value)?.apply()
    }

    fun setReminderEnabled(on: Boolean) {
        reminderEnabled.value = on
        app?.getSharedPreferences(FILE, Context.MODE_PRIVATE)?.edit()?.putBoolean("reminder_enabled", on)?.apply()
    }

    /**
     * Only saves to disk. Each caller sets its state itself and decides whether to notify
     * `AccountState`.
     */
    private fun setBool(key: String, v: Boolean) {
        app?.getSharedPreferences(FILE, Context.MODE_PRIVATE)?.edit()?.putBoolean(key, v)?.apply()
    }
    /**
     * The three hint setters do not notify `AccountState`, and these flags are not exported, so
     * they stay local.
     */
    fun setHintHideMeaning(v: Boolean) { hintHideMeaning.value = v; setBool("hint_hide_meaning", v) }
    fun setHintHideHanViet(v: Boolean) { hintHideHanViet.value = v; setBool("hint_hide_hanviet", v) }
    fun setHintHideExample(v: Boolean) { hintHideExample.value = v; setBool("hint_hide_example", v) }

    fun setRapidShowImage(v: Boolean) { rapidShowImage.value = v; setBool("rapid_show_image", v); AccountState.changed("prefs") }
    fun setRapidBlurMeaning(v: Boolean) { rapidBlurMeaning.value = v; setBool("rapid_blur_meaning", v); AccountState.changed("prefs") }
    fun setRapidBlurOnback(v: Boolean) { rapidBlurOnback.value = v; setBool("rapid_blur_onback", v); AccountState.changed("prefs") }
    fun setRapidExampleHideKanji(v: Boolean) { rapidExampleHideKanji.value = v; setBool("rapid_example_hide_kanji", v); AccountState.changed("prefs") }
    fun setRapidFrontDisplay(v: RapidFrontDisplay) {
        rapidFrontDisplay.value = v
        app?.getSharedPreferences(FILE, Context.MODE_PRIVATE)?.edit()?.putString("rapid_front_display", v.name)?.apply()
        AccountState.changed("prefs")
    }
    fun setRapidFrontOnback(v: RapidFrontDisplay) {
        rapidFrontOnback.value = v
        app?.getSharedPreferences(FILE, Context.MODE_PRIVATE)?.edit()?.putString("rapid_front_onback", v.name)?.apply()
        AccountState.changed("prefs")
    }

    // Explicitly chosen course id for a level, or null if none was chosen.
    fun courseFor(level: String): String? = courseChoice.value[level]

    /**
     * A null `courseId` clears the level's choice. A new map is built and assigned so that readers
     * of the state see a new value. The whole string set is then rewritten.
     */
    fun setCourse(level: String, courseId: String?) {
        val m = courseChoice.value.toMutableMap()
        if (courseId == null) m.remove(level) else m[level] = courseId
        courseChoice.value = m
        app?.getSharedPreferences(FILE, Context.MODE_PRIVATE)?.edit()
            ?.putStringSet("course_choice", m.map { "${it.key}=${it.value}" }.toSet())?.apply()
        AccountState.changed("prefs")
    }

    // ── Sync ──
    fun exportJson(): JsonElement = buildJsonObject {
        // Only these fields are synced. The rapid interval, the reminder flag and the hint flags
        // are left out.
        put("glossLang", glossLang.value)
        put("themePref", themePref.value)
        put("focusPace", focusPace.value)
        put("courseChoice", buildJsonObject { courseChoice.value.forEach { (k, v) -> put(k, v) } })
        put("rapidShowImage", rapidShowImage.value)
        put("rapidFrontDisplay", rapidFrontDisplay.value.name)
        put("rapidFrontOnback", rapidFrontOnback.value.name)
        put("rapidBlurMeaning", rapidBlurMeaning.value)
        put("rapidBlurOnback", rapidBlurOnback.value)
        put("rapidExampleHideKanji", rapidExampleHideKanji.value)
    }

    /**
     * Anything that is not a JSON object is ignored. A key that is missing, or whose value is not
     * of the expected kind, leaves the local value unchanged. Values applied here do not call
     * `AccountState.changed`, so applying a remote payload does not report the change as a local
     * one.
     */
    fun applyRemote(el: JsonElement) {
        val o = el as? JsonObject ?: return
        val p = app?.getSharedPreferences(FILE, Context.MODE_PRIVATE) ?: return
        // `jsonPrimitive` throws if the remote value is an object or an array.
        o["glossLang"]?.jsonPrimitive?.content?.let { glossLang.value = it; p.edit().putString("gloss_lang", it).apply() }
        o["themePref"]?.jsonPrimitive?.content?.let { themePref.value = it; p.edit().putString("theme_pref", it).apply() }
        // `intOrNull` skips values that are not integers. An out-of-range value is clamped, so 5
        // is stored as 2.
        o["focusPace"]?.jsonPrimitive?.intOrNull?.let { focusPace.value = it.coerceIn(0, 2); p.edit().putInt("focus_pace", focusPace.value).apply() }
        (o["courseChoice"] as? JsonObject)?.let { c ->
            val map = c.mapValues { it.value.jsonPrimitive.content }
            // The remote map replaces the local one entirely, so a level with no remote entry
            // loses its choice.
            courseChoice.value = map
            p.edit().putStringSet("course_choice", map.map { "${it.key}=${it.value}" }.toSet()).apply()
        }
        o["rapidShowImage"]?.jsonPrimitive?.booleanOrNull?.let { rapidShowImage.value = it; p.edit().putBoolean("rapid_show_image", it).apply() }
        // An unknown name keeps the current value, which is still written back to disk.
        o["rapidFrontDisplay"]?.jsonPrimitive?.content?.let { rapidFrontDisplay.value = RapidFrontDisplay.of(it, rapidFrontDisplay.value); p.edit().putString("rapid_front_display", rapidFrontDisplay.value.name).apply() }
        o["rapidFrontOnback"]?.jsonPrimitive?.content?.let { rapidFrontOnback.value = RapidFrontDisplay.of(it, rapidFrontOnback.value); p.edit().putString("rapid_front_onback", rapidFrontOnback.value.name).apply() }
        o["rapidBlurMeaning"]?.jsonPrimitive?.booleanOrNull?.let { rapidBlurMeaning.value = it; p.edit().putBoolean("rapid_blur_meaning", it).apply() }
        o["rapidBlurOnback"]?.jsonPrimitive?.booleanOrNull?.let { rapidBlurOnback.value = it; p.edit().putBoolean("rapid_blur_onback", it).apply() }
        o["rapidExampleHideKanji"]?.jsonPrimitive?.booleanOrNull?.let { rapidExampleHideKanji.value = it; p.edit().putBoolean("rapid_example_hide_kanji", it).apply() }
    }

    /** 套用伺服器主題：明/暗 → 本機明/暗，其他值 → 跟隨系統；空值則忽略。 */
    fun adoptServerTheme(pref: String?) {
        // A null or empty value returns before any state or disk change.
        if (pref.isNullOrEmpty()) return
        // For example, "fuji-dark" becomes dark, "fuji" becomes light and "sepia" becomes system.
        // `setThemePref` then saves the result and notifies `AccountState`.
        val mapped = when (pref) {
            "dark", "fuji-dark" -> THEME_DARK
            "light", "fuji" -> THEME_LIGHT
            else -> THEME_SYSTEM
        }
        setThemePref(mapped)
    }
}

/** What one side of a Rapid card shows as its main line. */
enum class RapidFrontDisplay {
    /**
     * The constant names are the strings stored on disk and synced. Renaming a constant makes old
     * stored values fall back to the defaults.
     */
    TERM, MEANING, BOTH;

    // BOTH shows the term with its reading beneath; the term alone stands for it here.
    fun term(c: VaultItemState): String = if (this == MEANING) c.meaningVi.orEmpty() else c.termDisplay

    companion object {
        // An unknown or missing stored name keeps the given default.
        fun of(name: String?, default: RapidFrontDisplay) = entries.firstOrNull { it.name == name } ?: default
    }
}
