/*
 * Keeps a capped list of wrongly answered exam questions in a StateFlow, persisted as JSON in
 * SharedPreferences under a key suffixed with the bound email. record and clear edit the list,
 * save it, then call kick, which for a bound user sets the dirty flag and launches syncLoop on an
 * IO scope. syncLoop holds a mutex and repeats pull, merge and push while dirty is set, so changes
 * made during a sync are sent by the loop that is already running. init must run before configure,
 * record or clear, because prefs is lateinit.
 */
package com.evtaria.noryokudo.core

import android.content.Context
import android.content.SharedPreferences
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.builtins.ListSerializer

/**
 * 错题本：
 *
 * 容量上限 300，按最后答错时间保留最新的条目。
 *
 * 双源 + 整包合并：
 * 1. SharedPreferences 离线兜底 + StateFlow 供「立即重做」响应式。
 * 2. 已绑定用户时，每次变更先 pull 合并再 push 整包。
 * 3. 同步互斥 + 变更标志：同步进行中的新变更置位标志并等锁，由正在运行的
 *    循环下一轮或其后拿到锁的调用补发；同步失败时标志保持置位。
 */
object WrongBook {

    private const val PREFS = "noryokudo.wrongbook"
    private const val KEY_ITEMS = "entries_json"
    /** 错题本容量上限。 */
    private const val CAP = 300

    private val entrySerializer = ListSerializer(WrongEntryDTO.serializer())

    private lateinit var prefs: SharedPreferences
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val syncMutex = Mutex()
    private var userId: String? = null
    /**
     * Volatile because record and clear set it on caller threads while syncLoop clears it on IO
     * threads.
     */
    @Volatile private var dirty = false

    private val _entries = MutableStateFlow<List<WrongEntryDTO>>(emptyList())
    val entries: StateFlow<List<WrongEntryDTO>> = _entries

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        _entries.value = prefs.getString("${KEY_ITEMS}_${userId ?: ""}", null)?.let {
            runCatching { NoryokudoApi.json.decodeFromString(entrySerializer, it) }.getOrNull()
        } ?: emptyList()
    }

    /** 绑定后端用户；非空时启动 pull+push 合并，否则只本地。 */
    fun configure(email: String?) {
        // An empty email is treated as no user, so kick does nothing and changes stay local.
        userId = email?.ifEmpty { null }
        // Entries are kept per account, under a key suffixed with the email.
        _entries.value = prefs.getString("${KEY_ITEMS}_${userId ?: ""}", null)?.let {
            runCatching { NoryokudoApi.json.decodeFromString(entrySerializer, it) }.getOrNull()
        } ?: emptyList()
        kick()
    }

    fun count(level: String? = null): Int = if (level == null) _entries.value.size
    else _entries.value.count { it.question.level == level }

    /** 按最后答错时间升序排列的题目（「立即重做」用；level=null 全部）。 */
    fun questions(level: String? = null): List<ExamQuestionDTO> = _entries.value
        .filter { level == null || it.question.level == level }
        .sortedBy { it.lastWrongAt }
        .map { it.question }

    /** 一次交卷后记录错题：答错→加入/累计；答对→移除。 */
    @Synchronized
    fun record(questions: List<ExamQuestionDTO>, answers: Map<Int, Int>) {
        // Truncating to seconds drops the fractional part, so every stamp has the same ISO-8601
        // shape for the string comparison in merge.
        val stamp = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        var cur = _entries.value.toMutableList()
        var changed = false
        for (q in questions) {
            val picked = answers[q.id]
            // An unanswered question, one with no entry in answers, counts as wrong.
            val correct = picked != null && picked == q.correctIndex
            val idx = cur.indexOfFirst { it.question.id == q.id }
            // A question already in the book is removed when answered right. Otherwise its count
            // rises, for example wrongCount 2 becomes 3, and picked and lastWrongAt are replaced.
            if (idx >= 0) {
                changed = true
                if (correct) {
                    cur.removeAt(idx)
                } else {
                    val e = cur[idx]
                    cur[idx] = e.copy(picked = picked,
                        wrongCount = e.wrongCount + 1, lastWrongAt = stamp)
                }
            } else if (!correct) {
                changed = true
                cur.add(WrongEntryDTO(q, picked, 1, stamp))
            }
        }
        if (!changed) return
        // Sorts newest first, then caps the list: with 302 entries, the 2 with the oldest
        // lastWrongAt are dropped.
        val list = cur.sortedByDescending { it.lastWrongAt }.take(CAP)
        _entries.value = list
        save()
        kick()
    }

    @Synchronized
    fun clear() {
        _entries.value = emptyList()
        save()
        kick()
    }

    private fun save() {
        prefs.edit().putString("${KEY_ITEMS}_${userId ?: ""}", NoryokudoApi.json.encodeToString(entrySerializer, _entries.value)).apply()
    }

    private fun kick() {
        if (userId == null) return
        dirty = true
        scope.launch { syncLoop() }
    }

    suspend fun syncLoop() {
        // Only one loop runs at a time; a later caller waits for it, then runs only if its change
        // is still unpushed.
        syncMutex.lock()
        try {
            // Returning here still releases the lock through finally.
            val uid = userId ?: return
            while (dirty) {
                // Cleared before the network calls, so a kick during them sets it again and forces
                // another round.
                dirty = false
                try {
                    merge(NoryokudoApi.wrongbookPull(uid))
                    NoryokudoApi.wrongbookPush(uid, _entries.value)
                } catch (_: Exception) {
                    dirty = true   // 网络失败保持标志——下次触发同步时重试
                    return
                }
            }
        } finally {
            syncMutex.unlock()
        }
    }

    /** 合并远端（较新 lastWrongAt 胜，按 question.id）。 */
    @Synchronized
    private fun merge(remote: List<WrongEntryDTO>) {
        val byId = _entries.value.associateBy { it.question.id }.toMutableMap()
        for (r in remote) {
            val local = byId[r.question.id]
            // Ties keep the local entry, and entries present only locally are kept.
            if (local == null || r.lastWrongAt > local.lastWrongAt) byId[r.question.id] = r
        }
        val merged = byId.values.sortedByDescending { it.lastWrongAt }.take(CAP)
        // Writes only when the merged list differs from the current one, ordering included.
        if (merged != _entries.value) {
            _entries.value = merged
            save()
        }
    }
}
