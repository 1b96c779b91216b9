package com.evtaria.noryokudo.core

import android.content.Context
import android.content.SharedPreferences
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.json.JSONArray

/**
 * Records which item keys are introduced in each lesson of a course, stored
 * under `<courseId>:<lessonNo>` as a JSON array.
 *
 * Every [record] marks the `lesson_items` store as changed in [AccountState]
 * so it is picked up by the cloud-sync system.
 */
object LessonItems {
    private const val PREFS = "noryokudo.lesson_items"
    /**
     * init must run before any other call, or the lateinit access throws.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    fun record(
        courseId: String,
        lessonNo: Int,
        keys: Collection<String>,
    ) {
        // Replaces the lesson's stored keys outright; only applyRemote merges.
        prefs.edit()
            .putString("$courseId:$lessonNo", JSONArray(keys).toString())
            .apply()
        AccountState.changed("lesson_items")
    }

    /** For the cloud-sync upload payload: `{ "<courseId>:<lessonNo>": ["<itemKey>", ...] }`. */
    fun exportJson(): JsonElement = buildJsonObject {
        // Non-string entries are skipped; a malformed stored string throws here.
        prefs.all.forEach { (key, value) ->
            if (value is String) put(key, NoryokudoApi.json.parseToJsonElement(value))
        }
    }

    /** Additive union: remote keys are merged with the locally stored keys, never replacing them. */
    fun applyRemote(el: JsonElement) {
        val o = el as? JsonObject ?: return
        val e = prefs.edit()
        o.forEach { (key, value) ->
            val remote = value.jsonArray.map { it.jsonPrimitive.content }.filter { it.isNotEmpty() }.toSet()
            // Unparseable local data counts as empty, so the remote keys replace it.
            val local = prefs.getString(key, null)?.let { raw ->
                runCatching {
                    val a = JSONArray(raw)
                    (0 until a.length()).mapTo(mutableSetOf()) { a.getString(it) }
                }.getOrNull()
            } ?: emptySet()
            // Set union removes duplicates: remote {a,b} with local {b,c} stores [a,b,c].
            e.putString(key, JSONArray(remote + local).toString())
        }
        e.apply()
    }

    /** All lesson→item-key mappings recorded for a course, keyed by lesson no. */
    fun allFor(courseId: String): Map<Int, Set<String>> =
        prefs.all.mapNotNull { (k, v) ->
            if (!k.startsWith("$courseId:") || v !is String) return@mapNotNull null
            // Keys whose text after the last colon is not an integer are skipped.
            val lessonNo = k.substringAfterLast(':').toIntOrNull() ?: return@mapNotNull null
            val arr = JSONArray(v)
            lessonNo to (0 until arr.length()).mapTo(mutableSetOf()) { arr.getString(it) }
        }.toMap()
}
