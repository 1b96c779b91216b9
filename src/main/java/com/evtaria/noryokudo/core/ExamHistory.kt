package com.evtaria.noryokudo.core

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement

/**
 * Device-local record of past exam runs, persisted to SharedPreferences
 * (capped at the most recent 100 runs).
 */
object ExamHistory {
    private const val PREFS = "noryokudo.exam_history"
    private const val KEY = "results"
    private const val CAP = 100

    /**
     * init must run before record or applyRemote, or this lateinit access throws.
     */
    private lateinit var prefs: SharedPreferences
    private val ser: KSerializer<List<ExamResultDTO>> = ListSerializer(ExamResultDTO.serializer())

    private val _results = MutableStateFlow<List<ExamResultDTO>>(emptyList())
    val results: StateFlow<List<ExamResultDTO>> = _results

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = prefs.getString(KEY, null)
        _results.value = raw?.let {
            // Unreadable stored JSON loads as an empty history.
            runCatching { NoryokudoApi.json.decodeFromString(ser, it) }.getOrNull()
        } ?: emptyList()
    }

    fun record(r: ExamResultDTO) {
        // Prepends the new run, so the newest is first; take(CAP) drops the oldest beyond 100.
        _results.value = (listOf(r) + _results.value).take(CAP)
        prefs.edit().putString(KEY, NoryokudoApi.json.encodeToString(ser, _results.value)).apply()
        AccountState.changed("exam_history")
    }

    fun exportJson(): JsonElement =
        NoryokudoApi.json.encodeToJsonElement(ser, _results.value)

    /** Merge a remote array of results into local records, deduped by id, newest first. */
    fun applyRemote(el: JsonElement) {
        // An undecodable remote payload leaves local records unchanged.
        val remote = runCatching {
            NoryokudoApi.json.decodeFromJsonElement(ser, el)
        }.getOrNull() ?: return
        // Remote entries come first, so on an id clash distinctBy keeps the remote copy; the
        // merged list is then re-sorted by finishedAt.
        val merged = (remote + _results.value)
            .distinctBy { it.id }
            .sortedByDescending { it.finishedAt }
            .take(CAP)
        _results.value = merged
        prefs.edit().putString(KEY, NoryokudoApi.json.encodeToString(ser, merged)).apply()
    }

    /** Highest score percentage ever recorded for a given level, or null if none. */
    fun bestPercent(level: String): Int? =
        _results.value.filter { it.level == level }.maxOfOrNull { it.percent }
}
