/*
 * Keeps a queue of review logs in a StateFlow and a JSON file, and sends it to the server one push
 * at a time. init must run before enqueue or push, since it sets the queue file; it loads any
 * saved queue and falls back to an empty one if the file is missing or unreadable. enqueue adds a
 * log, saves the queue and starts a background push when a user id is set. push sends a snapshot
 * of the queue, removes the accepted logs from the head, applies card updates and deletions, and
 * then records the server time.
 */
package com.evtaria.noryokudo.core

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer

object SyncStore {

    private lateinit var queueFile: File
    private val logsSer = ListSerializer(SyncReviewLog.serializer())
    private val json = NoryokudoApi.json
    /**
     * SupervisorJob keeps one failed push coroutine from cancelling the scope for later launches.
     */
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Two pushes never run at once, so the same snapshot is not sent twice at the same time.
     */
    private val pushLock = Mutex()

    private val _pending = MutableStateFlow<List<SyncReviewLog>>(emptyList())
    val pending: StateFlow<List<SyncReviewLog>> = _pending

    private val _lastSync = MutableStateFlow<String?>(null)
    val lastSync: StateFlow<String?> = _lastSync

    fun init(context: Context) {
        queueFile = File(context.filesDir, "sync_queue.json")
        _pending.value = runCatching {
            if (queueFile.exists()) json.decodeFromString(logsSer, queueFile.readText())
            else emptyList()
        }.getOrDefault(emptyList())
        _lastSync.value = SessionStore.lastSyncedAt
    }

    // ── Enqueue ───────────────────────────────────────────────────────────────

    fun enqueue(itemKey: String, rating: String, durationMs: Int? = null) {
        val log = SyncReviewLog(
            id = UUID.randomUUID().toString(),
            itemKey = itemKey,
            rating = rating,
            reviewedAt = java.time.format.DateTimeFormatter.ISO_INSTANT.format(java.time.Instant.now()),
            durationMs = durationMs
        )
        // Atomic, so a push dropping accepted logs at the same moment loses neither change.
        _pending.update { it + log }
        persist()
        if (SessionStore.userId.isNotEmpty()) {
            io.launch { push() }
        }
    }

    // ── Push ──────────────────────────────────────────────────────────────────

    suspend fun push() {
        val uid = SessionStore.userId
        if (uid.isEmpty()) return

        pushLock.withLock {
            // This is a snapshot. Logs enqueued during the request sit after it, and drop only
            // removes from the head.
            val toSend = _pending.value
            try {
                val resp = NoryokudoApi.syncPush(
                    SyncPushRequest(
                        SessionStore.clientId,
                        uid,
                        SessionStore.lastSyncedAt,
                        toSend,
                        emptyList(),
                        SessionStore.deviceId,
                        "android"
                    )
                )

                // Remove accepted logs from queue
                val accepted = resp.logsAccepted.coerceAtMost(toSend.size)
                // The accepted count is capped at the snapshot size. For example, if 3 logs are
                // sent, 2 more arrive, and the server reports 5, only 3 are dropped and the 2 new
                // logs stay queued.
                _pending.update { it.drop(accepted) }
                persist()

                // Apply updated_cards
                resp.updatedCards.forEach { dto ->
                    val parts = dto.itemKey.split(":", limit = 2)
                    // Keys are split at the first colon: "kanji:4:b" gives type kanji and id
                    // "4:b". A key with no colon, such as "abc", gives type vocab and id "abc".
                    val type = if (parts.size > 1) parts[0] else "vocab"
                    val id = parts.getOrElse(1) { dto.itemKey }
                    // Each card is applied in its own runCatching, so one failure does not stop
                    // the others.
                    runCatching {
                        Vault.apply(type, id, json.encodeToString(CardSyncDTO.serializer(), dto))
                    }
                }
                resp.deletedCards?.forEach { key ->
                    val parts = key.split(":", limit = 2)
                    runCatching { Vault.delete(if (parts.size > 1) parts[0] else "vocab", parts.getOrElse(1) { key }) }
                }

                // This line is reached only when syncPush succeeds, so a failed request keeps the
                // old lastSyncedAt for the next push.
                _lastSync.value = resp.serverTime
                SessionStore.lastSyncedAt = resp.serverTime
            } catch (e: Exception) {
                // A failed push leaves unsent logs queued
            }
        }
    }

    // ── Persist ───────────────────────────────────────────────────────────────

    // One writer at a time, each writing the queue as it is then; the file is replaced whole, so a
    // failed write leaves the previous queue in place.
    @Synchronized
    private fun persist() {
        runCatching {
            val tmp = File(queueFile.path + ".tmp")
            tmp.writeText(json.encodeToString(logsSer, _pending.value))
            tmp.renameTo(queueFile)
        }
    }
}
