/*
 * Keeps per-key JSON state in step with a remote store using last-writer-wins timestamps kept in
 * SharedPreferences. Features register export/apply lambdas per key. changed stamps a key, marks
 * it dirty and schedules a debounced push. sync pulls remote entries, applies those not older than
 * local, then pushes dirty keys. init must run first, or every entry point returns early. Push and
 * sync run one at a time under the mutex.
 */
package com.evtaria.noryokudo.core

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Registry + manager for account-level synced state. Features register an
 * [export]/[applyRemote] pair for a logical key; this object handles LWW-merge
 * bookkeeping (per-key timestamps in [tsPrefs]), debounced pushes, and pulls.
 * Scoped to the signed-in user id.
 */
object AccountState {
    private const val PREFS_TS = "nk_state_ts"
    /**
     * Stored in the same prefs file as the timestamps, so it is rewritten after every clear.
     */
    private const val KEY_USER = "_user"
    private const val DEBOUNCE_MS = 1500L

    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var tsPrefs: SharedPreferences? = null
    private val handlers = LinkedHashMap<String, Handler>()
    /**
     * Touched from caller threads and IO coroutines, so every access synchronizes on the set.
     */
    private val dirty = LinkedHashSet<String>()
    private var pushJob: Job? = null
    private val lock = Mutex()

    fun init(context: Context) {
        tsPrefs = context.getSharedPreferences(PREFS_TS, Context.MODE_PRIVATE)
    }

    /** Register (or replace) the export/apply pair for a logical key. */
    fun register(
        key: String,
        export: () -> JsonElement,
        applyRemote: (JsonElement) -> Unit,
    ) {
        handlers[key] = Handler(export, applyRemote)
    }

    /** Mark a key locally updated; debounced batch-push. Call after any mutation. */
    fun changed(key: String) {
        val tp = tsPrefs ?: return
        tp.edit().putLong(key, System.currentTimeMillis()).apply()
        synchronized(dirty) { dirty += key }
        // Cancelling the pending job restarts the delay, so changes at 0 ms and 1000 ms produce
        // one push at about 2500 ms.
        pushJob?.cancel()
        pushJob = io.launch {
            delay(DEBOUNCE_MS)
            push()
        }
    }

    /** Pull all + merge (LWW), then push any keys newer locally. */
    suspend fun sync() {
        val uid = SessionStore.userId.ifEmpty { return }
        val tp = tsPrefs ?: return
        lock.withLock {
            val known = tp.getString(KEY_USER, null)
            // A different stored user means the local timestamps and dirty keys belong to another
            // account.
            if (known != null && known != uid) {
                // account switched: drop stale locals
                tp.edit().clear().putString(KEY_USER, uid).apply()
                synchronized(dirty) { dirty.clear() }
            } else if (known == null) {
                tp.edit().putString(KEY_USER, uid).apply()
            }
            // A failed pull is ignored, and dirty keys are still pushed.
            runCatching { NoryokudoApi.statePull(uid) }.getOrNull()?.let { applyResponse(it) }
            pushDirty(uid)
        }
    }

    suspend fun push() {
        val uid = SessionStore.userId.ifEmpty { return }
        tsPrefs ?: return
        lock.withLock { pushDirty(uid) }
    }

    private suspend fun pushDirty(uid: String) {
        val tp = tsPrefs ?: return
        val keys = synchronized(dirty) { dirty.toList() }
        if (keys.isEmpty()) return
        // Timestamps are snapshotted before the network call so later edits can be detected.
        val ts = keys.associateWith { tp.getLong(it, 0L) }
        val entries = buildJsonObject {
            // Dirty keys without a handler are left out of the payload.
            for (key in keys) handlers[key]?.let { put(key, it.export()) }
        }
        val resp = runCatching { NoryokudoApi.statePush(uid, entries) }.getOrNull() ?: return
        synchronized(dirty) {
            for ((key, pushedTs) in ts) {
                // A key changed again during the request has a newer timestamp, so it stays dirty
                // for the next push.
                if (tp.getLong(key, 0L) == pushedTs) dirty.remove(key)
            }
        }
        applyResponse(resp)
    }

    private fun applyResponse(resp: kotlinx.serialization.json.JsonObject) {
        val entries = resp["entries"] as? kotlinx.serialization.json.JsonObject ?: return
        val tp = tsPrefs ?: return
        for ((key, e) in entries) {
            val h = handlers[key] ?: continue
            val obj = e as? kotlinx.serialization.json.JsonObject ?: continue
            val value = obj["value"] ?: continue
            val remoteUpdated = obj["updatedAt"]?.jsonPrimitive
                ?.contentOrNull?.let { runCatching { java.time.Instant.parse(it).toEpochMilli() }.getOrNull() } ?: Long.MAX_VALUE
            val local = tp.getLong(key, 0L)
            // LWW: only apply if remote >= local (or local unknown).
            if (remoteUpdated >= local || local == 0L) {
                runCatching { h.applyRemote(value) }
                // At least 1 is stored, so a later read never mistakes it for the unknown value 0.
                tp.edit().putLong(key, maxOf(remoteUpdated, 1L)).apply()
            }
        }
    }

    private class Handler(
        val export: () -> JsonElement,
        val applyRemote: (JsonElement) -> Unit,
    )

    fun pendingCount(): Int = synchronized(dirty) { dirty.size }
}
