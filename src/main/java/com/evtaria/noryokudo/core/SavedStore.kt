/*
 * Keeps the saved study items as a StateFlow list, stored in SharedPreferences under keys suffixed
 * with the current account email. init must run first because it sets prefs, and configure then
 * switches accounts. toggle, setNote and remove change the list, write it with save, then kick a
 * background sync that pulls remote items, merges them and pushes the result. A volatile dirty
 * flag and a mutex fold changes made during a running sync into that same loop.
 */
package com.evtaria.noryokudo.core

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.builtins.ListSerializer

object SavedStore {
    private const val PREFS = "noryokudo.saved"
    private const val KEY_ITEMS = "items_json"
    private const val KEY_DELETED = "deleted_ids"

    val KINDS = listOf("vocab", "kanji", "grammar")

    /**
     * Any kind other than "vocab" or "kanji", including unknown strings, gets the grammar title.
     */
    fun kindTitle(kind: String): String = when (kind) {
        "vocab" -> "Từ vựng"
        "kanji" -> "Kanji"
        else -> "Ngữ pháp"
    }

    private lateinit var prefs: SharedPreferences
    private val ser = ListSerializer(SavedItemDTO.serializer())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val syncMutex = Mutex()

    private val _items = MutableStateFlow<List<SavedItemDTO>>(emptyList())
    val items: StateFlow<List<SavedItemDTO>> = _items

    private var userId: String? = null
    private var deletedIds = mutableSetOf<String>()
    @Volatile private var dirty = false

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // At this point userId is normally still null, so this reads the key with no email suffix,
        // the one used while signed out.
        val raw = prefs.getString("${KEY_ITEMS}_${userId ?: ""}", null)
        _items.value =
            raw?.let { runCatching { NoryokudoApi.json.decodeFromString(ser, it) }.getOrNull() } ?: emptyList()
    }

    fun configure(email: String?) {
        userId = email?.ifEmpty { null }
        // Items and deleted ids are kept per account, under keys suffixed with the email, so one
        // account's items never reach another's.
        _items.value = prefs.getString("${KEY_ITEMS}_${userId ?: ""}", null)
            ?.let { runCatching { NoryokudoApi.json.decodeFromString(ser, it) }.getOrNull() } ?: emptyList()
        if (userId != null) {
            // toMutableSet copies the returned set, so later adds do not change the instance
            // SharedPreferences handed back.
            deletedIds = (prefs.getStringSet("${KEY_DELETED}_${userId}", emptySet()) ?: emptySet()).toMutableSet()
            kick()
        } else {
            deletedIds = mutableSetOf()
            kick()
        }
    }

    fun isSaved(kind: String, key: String): Boolean = _items.value.any { it.kind == kind && it.key == key }

    @Synchronized
    fun toggle(kind: String, key: String, title: String, subtitle: String = "", meaning: String = "", level: String = ""): Boolean {
        val cur = _items.value
        // For kind "kanji" and key "日" the id is "kanji:日". A second toggle removes that item and
        // returns false, while a first toggle adds it at the front and returns true.
        if (cur.any { it.kind == kind && it.key == key }) {
            _items.value = cur.filterNot { it.kind == kind && it.key == key }
            // Remember removed ids so the next sync does not bring them back
            cur.filter { it.kind == kind && it.key == key }.forEach { deletedIds.add(it.id) }
            save()
            kick()
            return false
        }
        val item = SavedItemDTO(
            id = "$kind:$key", kind = kind, key = key, title = title,
            subtitle = subtitle, meaning = meaning, level = level,
            addedAt = Instant.now().toString()
        )
        // Re-adding clears an earlier deletion, so the next merge does not skip the remote copy of
        // this id.
        deletedIds.remove(item.id)
        _items.value = listOf(item) + cur
        save()
        kick()
        return true
    }

    @Synchronized
    fun setNote(id: String, note: String?) {
        // A null or blank note becomes null, which merge treats as having no note.
        val trimmed = note?.trim().orEmpty()
        _items.value = _items.value.map {
            if (it.id == id) it.copy(note = trimmed.ifEmpty { null }) else it
        }
        save()
        kick()
    }

    @Synchronized
    fun remove(id: String) {
        _items.value = _items.value.filterNot { it.id == id }
        // The id is recorded even when no item matched.
        deletedIds.add(id)
        save()
        kick()
    }

    fun itemsOf(kind: String): List<SavedItemDTO> = _items.value.filter { it.kind == kind }

    private fun save() {
        prefs.edit()
            .putString("${KEY_ITEMS}_${userId ?: ""}", NoryokudoApi.json.encodeToString(ser, _items.value))
            .putStringSet("${KEY_DELETED}_${userId ?: ""}", deletedIds)
            .apply()
    }

    private fun kick() {
        // While signed out, changes stay only in local storage and nothing is synced.
        if (userId == null) return
        dirty = true
        scope.launch { syncLoop() }
    }

    private suspend fun syncLoop() {
        // Waits for a sync already running; the dirty flag set by kick makes that loop or this one
        // pick up this change.
        syncMutex.lock()
        try {
            val uid = userId ?: return
            // A loop that ran earlier may already have handled this change, so there is nothing
            // left to do.
            if (!dirty) return
            dirty = false
            var merged = NoryokudoApi.savedPull(uid)
            while (true) {
                merge(merged)
                NoryokudoApi.savedPush(uid, _items.value)
                // kick calls made during the pull or push set dirty again, so the loop pulls and
                // pushes once more.
                if (!dirty) break
                dirty = false
                merged = NoryokudoApi.savedPull(uid)
            }
        } catch (_: Exception) {
            // After a failure nothing retries on its own; the restored flag lets the next kick run
            // the sync again.
            dirty = true
        } finally {
            syncMutex.unlock()
        }
    }

    // Remote items replace local ones only when they are new or bring a note the local copy lacks
    @Synchronized
    private fun merge(remote: List<SavedItemDTO>) {
        val local = _items.value.associateBy { it.id }.toMutableMap()
        for (r in remote) {
            if (r.id in deletedIds) continue
            val l = local[r.id]
            // If the local copy has a note, the remote copy is ignored. If neither copy has a
            // note, the local one is kept. Only a remote note can replace a local copy that has
            // none.
            if (l != null && (l.note != null || r.note == null)) continue
            local[r.id] = r
        }
        // Sorted descending by the addedAt text, so items with no addedAt, mapped to "", come
        // last.
        val merged = local.values.sortedByDescending { it.addedAt ?: "" }
        // When nothing changed, this skips both the new emission and the write.
        if (merged != _items.value) {
            _items.value = merged
            save()
        }
    }
}
