package com.evtaria.noryokudo.core

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Giữ toàn bộ trạng thái khoá học (trình độ, cây lộ trình,
 * và phiên bài học).
 */
class AppViewModel : ViewModel() {

    /** Phiên đăng nhập. */
    val user: StateFlow<UserDTO?> = SessionStore.user

    var level by mutableStateOf("N5"); private set

    /** Khoá đang chọn: khoá ghi đè theo trình độ, mặc định "jlpt-<trình độ>". */
    val courseId: String
        get() = Prefs.courseFor(level) ?: "jlpt-${level.lowercase()}"

    /** Cây lộ trình của khoá đang chọn. */
    var lessons by mutableStateOf<List<CourseLessonDTO>>(emptyList()); private set
    var lessonsLoading by mutableStateOf(false); private set
    var lessonsError by mutableStateOf<String?>(null); private set

    /** Danh sách khoá học có thể chọn. */
    var courses by mutableStateOf<List<CourseSummaryDTO>>(emptyList()); private set

    /** Tên khoá đang chọn, hoặc tên mặc định theo trình độ. */
    val courseTitle: String
        get() = courses.firstOrNull { it.id == courseId }?.title ?: "Lộ trình $level"

    /** Phiên bài học đang mở (null = chưa có). */
    var workspace by mutableStateOf<LessonWorkspaceDTO?>(null); private set
    var workspaceLoading by mutableStateOf(false); private set

    /** Số thẻ đến hạn ôn. */
    var dueCount by mutableStateOf(0); private set

    /** % đã học theo từng bài của khoá đang chọn (key = số bài). */
    var lessonPct by mutableStateOf<Map<Int, Int>>(emptyMap()); private set
    /** "type:key" mà user đã học (có nhịp ôn) trong client-vault — so với thành phần bài để tính %. */
    var learnedKeys by mutableStateOf<Set<String>>(emptySet()); private set

    /**
     * Đổi trình độ. Chỉ nạp lại cây nếu trình độ đổi hoặc cây còn trống.
     */
    fun selectLevel(l: String) {
        // An empty tree is reloaded even for the same level, which retries after a failed load.
        if (l == level && lessons.isNotEmpty()) return
        level = l
        loadLessons()
    }

    /** Đổi khoá cho trình độ đang chọn rồi nạp lại cây. */
    fun selectCourse(id: String?) {
        // This default id stands for "no override", so choosing it stores null instead of pinning
        // the level to that id.
        val defaultId = "jlpt-${level.lowercase()}"
        // Chọn LẠI chính khoá gốc theo trình độ = bỏ ghi đè (về mặc định).
        Prefs.setCourse(level, id.takeIf { it != defaultId })
        // Empties the tree first so the previous course's lessons are not shown under the new
        // course.
        lessons = emptyList()
        loadLessons()
    }

    fun loadCourses() {
        viewModelScope.launch {
            // On failure the previous course list stays.
            runCatching { NoryokudoApi.courses() }.onSuccess { courses = it }
        }
    }

    private var lessonJob: Job? = null
    /** Tải cây lộ trình của khoá đang chọn. */
    fun loadLessons() {
        // Cancels the earlier load so a slower response for a previous level or course does not
        // replace the newer tree.
        lessonJob?.cancel()
        lessonsLoading = true; lessonsError = null
        lessonJob = viewModelScope.launch {
            try {
                lessons = NoryokudoApi.courseLessons(courseId)
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { lessonsError = friendly(e) }
            // A cancelled load leaves the flag to the newer load that cancelled it.
            finally { if (isActive) lessonsLoading = false }
            // Runs after success or failure, so lessonPct follows the current courseId.
            refreshDue()
        }
    }

    private var workspaceJob: Job? = null
    /** Mở phiên bài học — tải workspace, lưu các mục vào vault và ghi thành phần bài. */
    fun openLesson(lessonNo: Int) {
        workspaceJob?.cancel()
        // Clears the old lesson so it is not shown while the new one loads.
        workspaceLoading = true; workspace = null
        workspaceJob = viewModelScope.launch {
            try {
                val ws = NoryokudoApi.lessonWorkspace(courseId, lessonNo)
                workspace = ws
                // Each upsert is wrapped on its own, so one failing item skips only itself and
                // LessonItems.record still runs.
                ws.vocab.forEach { v ->
                    runCatching { Vault.upsert("vocab", v.id, v.expr, v.reading, v.hv, v.meaning, level) }
                }
                ws.kanji.forEach { k ->
                    runCatching { Vault.upsert("kanji", k.ch, k.ch, null, k.hv, k.meaning, level) }
                }
                ws.grammar.forEach { g ->
                    runCatching { Vault.upsert("grammar", g.id, g.pattern, g.reading, null, g.meaning, level) }
                }
                // Ghi các mục thuộc bài để tính tiến độ theo bài.
                LessonItems.record(courseId, lessonNo,
                    ws.vocab.map { "vocab:${it.id}" } + ws.kanji.map { "kanji:${it.ch}" } + ws.grammar.map { "grammar:${it.id}" })
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) { lessonsError = friendly(e) }
            finally { if (isActive) workspaceLoading = false }
            refreshDue()
        }
    }

    /** Đánh dấu một mục của bài là đã học: chấm "Tốt" một lần trong vault, rồi làm mới tiến độ. */
    fun markLearned(itemType: String, itemKey: String, term: String) {
        if ("$itemType:$itemKey" in learnedKeys) return
        viewModelScope.launch {
            runCatching { Vault.review(itemType, itemKey, term, level, 3) }
            SyncStore.enqueue("$itemType:$itemKey", "good")
            StreakStore.recordReview()
            refreshDue()
        }
    }

    /** Làm mới số thẻ đến hạn + % học theo từng bài. */
    fun refreshDue() {
        viewModelScope.launch {
            // A failing Vault.due() counts as 0 due cards.
            dueCount = runCatching { Vault.due() }.getOrDefault(emptyList()).size
            refreshLessonProgress()
        }
    }

    /** Tổng hợp tiến độ từng bài: đếm các mục của bài đã học trong vault. */
    private suspend fun refreshLessonProgress() {
        // ĐÃ HỌC = thẻ có nhịp ôn (reps > 0) trong client-vault. ĐÃ NHÌN/MỞ BÀI ≠ học.
        learnedKeys = Vault.all()
            .filter { it.reps > 0 }
            .map { "${it.itemType}:${it.itemKey}" }.toSet()
        val sets = LessonItems.allFor(courseId)
        if (sets.isEmpty()) { lessonPct = emptyMap(); return }
        // Integer percent, truncated: 2 of 3 learned items gives 200 / 3 = 66. An empty key list
        // gives 0, so there is no division by zero.
        lessonPct = sets.mapValues { (_, keys) ->
            if (keys.isEmpty()) 0 else keys.count { it in learnedKeys } * 100 / keys.size
        }
    }

    fun signOut() {
        viewModelScope.launch {
            // A failed server logout is ignored, so the local session is always cleared.
            runCatching { NoryokudoApi.logout(SessionStore.userId) }
            SessionStore.signOut()
        }
    }

    private fun friendly(e: Throwable): String = when (e) {
        is ApiException -> "Lỗi ${e.code}: ${e.message?.take(120)}"
        else -> e.message?.take(120) ?: "Lỗi không xác định"
    }
}
