/*
 * Runs the level's timed practice test in one composable: it loads the level's question types,
 * asks the server for a test, counts down one minute per question and grades the answers into
 * history and the wrong-answer book. All state lives in remembered Compose values. A null
 * questions shows the type list, and a non-null result shows the graded review. Answers map a
 * question id to the picked option index, and they can be filled by tapping, by an answer-sheet
 * photo read through OmrAnalyzer, or by both. start must run before submit, readSheet or the timer
 * do anything, because each returns early while questions is null.
 */
package com.evtaria.noryokudo.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.ExamHistory
import com.evtaria.noryokudo.core.ExamQuestionDTO
import com.evtaria.noryokudo.core.ExamResultDTO
import com.evtaria.noryokudo.core.ExamTaskSummaryDTO
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.OmrAnalyzer
import com.evtaria.noryokudo.core.VipGate
import com.evtaria.noryokudo.core.WrongBook
import com.evtaria.noryokudo.core.vipActive
import com.evtaria.noryokudo.ui.theme.Gold
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Sage
import com.evtaria.noryokudo.ui.theme.Vermillion
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Number of questions asked of the server per test. The type cards show the smaller of this and a
 * type's stock, so a type with 7 questions shows a 7-question test.
 */
private const val EXAM_COUNT = 10
/**
 * Time budget per question, so a 10-question test starts at 600 seconds.
 */
private const val SECONDS_PER_QUESTION = 60
/**
 * Task marker for a redo of the wrong-answer book. submit compares task with it to keep redos out
 * of the level's history.
 */
private const val REDO = "wrongbook"

/**
 * Luyện đề — chọn dạng bài của level, làm đề tính giờ, chấm điểm (lưu lịch sử và sổ câu sai),
 * làm lại câu sai; phiếu trả lời giấy chụp/chọn ảnh được đọc bằng OmrAnalyzer.
 */
@Composable
fun ExamScreen(vm: AppViewModel, onNeedPro: () -> Unit = {}) {
    val user by vm.user.collectAsState()
    val history by ExamHistory.results.collectAsState()
    val wrongEntries by WrongBook.entries.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var tasks by remember { mutableStateOf<List<ExamTaskSummaryDTO>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var questions by remember { mutableStateOf<List<ExamQuestionDTO>?>(null) }
    var task by remember { mutableStateOf<String?>(null) }
    // Question id to chosen option index. A question counts as answered once it has a key here, so
    // the submit button's count is this map's size.
    val answers = remember { mutableStateMapOf<Int, Int>() }
    var result by remember { mutableStateOf<ExamResultDTO?>(null) }
    // Seconds remaining. start sets it, the timer effect decrements it, and submit derives elapsed
    // time from it.
    var left by remember { mutableIntStateOf(0) }
    var omrNote by remember { mutableStateOf<String?>(null) }
    // Computed on each recomposition from the level and the user's VIP flag; a null user counts as
    // not VIP.
    val vipLocked = VipGate.isLevelLocked(vm.level, user?.vipActive == true)

    // Keyed only on the level, so switching level clears the list and error and fetches again. A
    // locked level skips the request.
    LaunchedEffect(vm.level) {
        if (vipLocked) return@LaunchedEffect
        tasks = null; error = null
        runCatching { NoryokudoApi.examTasks(vm.level) }
            .onSuccess { tasks = it }.onFailure { error = "Không tải được — kiểm tra kết nối" }
    }

    // Resets all per-test state so a new test never shows the previous test's answers, result or
    // sheet note. Setting questions non-null and result null also restarts the timer effect.
    fun start(qs: List<ExamQuestionDTO>, t: String?) {
        questions = qs; task = t; answers.clear(); result = null; omrNote = null
        left = qs.size * SECONDS_PER_QUESTION
    }

    fun submit() {
        val qs = questions ?: return
        // An unanswered question has no entry, so answers[q.id] is null, never equals
        // correctIndex, and counts as wrong.
        val right = { q: ExamQuestionDTO -> answers[q.id] == q.correctIndex }
        // Elapsed time is the budget minus what is left: 10 questions with 420 seconds left gives
        // 600 - 420 = 180. perTask groups by the type label, or by the type code where the label
        // is empty, into "right/size"; 3 of 4 right gives "3/4".
        val r = ExamResultDTO(
            level = vm.level, taskFilter = task, correct = qs.count(right), total = qs.size,
            seconds = qs.size * SECONDS_PER_QUESTION - left,
            perTask = qs.groupBy { it.taskLabel.ifEmpty { it.task } }.mapValues { (_, l) -> "${l.count(right)}/${l.size}" },
        )
        // A redo of the wrong-answer book updates the book only; the level's record counts full tests.
        if (task != REDO) ExamHistory.record(r)
        // The book gets every test's questions and a copy of the answers, redos included.
        WrongBook.record(qs, answers.toMap())
        // Setting result switches the screen to review and changes a key of the timer effect,
        // which cancels the countdown.
        result = r
    }

    // The sheet's rows are the questions in order; detected choices fill (or replace) the answers.
    fun readSheet(bmp: Bitmap?) {
        // Ignored unless a test is open.
        val qs = questions ?: return
        // A cancelled camera preview, or a gallery image that failed to open or decode, arrives
        // here as null.
        if (bmp == null) { omrNote = "Không đọc được ảnh"; return }
        val marks = OmrAnalyzer.detect(bmp, qs.size)
        // Each detected mark is a row index and an option index. Rows past the end of the question
        // list are dropped, and a mark overwrites an answer already tapped for that question.
        marks.forEach { (i, c) -> qs.getOrNull(i)?.let { answers[it.id] = c } }
        omrNote = "Đọc được ${marks.size}/${qs.size} câu từ phiếu — kiểm tra lại trước khi nộp"
    }
    // TakePicturePreview hands its Bitmap, or null, straight to readSheet.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { readSheet(it) }
    // GetContent yields a content Uri. Decoding runs inside runCatching, so an unreadable stream
    // becomes null rather than an exception.
    val gallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) readSheet(runCatching { context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) }.getOrNull())
    }

    // Restarts whenever the question list or the result changes, and counts down only while a test
    // is open and ungraded. When left reaches zero the test submits itself. Leaving the test or
    // submitting by hand changes a key, which cancels this loop before it can submit a second
    // time.
    LaunchedEffect(questions, result) {
        if (questions == null || result != null) return@LaunchedEffect
        while (left > 0) { delay(1000); left-- }
        submit()
    }

    // Comes after all remembered state and effects; a locked level then shows only the lock card.
    if (vipLocked) { LockedCard("Luyện đề", vm.level, onNeedPro); return }

    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp).verticalScroll(rememberScrollState())) {
        Spacer(Modifier.height(16.dp))
        val qs = questions
        if (qs == null) {
            Text("Luyện đề · ${vm.level}", fontSize = 19.sp, fontWeight = FontWeight.Bold)
            // Recomputed when the history flow emits or the level changes. A null best shows the
            // no-tests text.
            val best = remember(history, vm.level) { ExamHistory.bestPercent(vm.level) }
            Text(best?.let { "Điểm cao nhất: $it%" } ?: "Chưa làm đề nào ở level này",
                fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(12.dp))
            // Recomputed when the book's entries change or the level changes.
            val wrongCount = remember(wrongEntries, vm.level) { WrongBook.count(vm.level) }
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(NKRadius.card)) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(NkIcons.repeat, null, tint = Vermillion)
                    Text("  Sổ câu sai · $wrongCount câu", Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    if (wrongCount > 0) {
                        // Starts a test from the book's questions for this level, tagged with REDO
                        // so submit skips the history record.
                        TextButton(onClick = { start(WrongBook.questions(vm.level), REDO) }) { Text("Làm lại") }
                        TextButton(onClick = { WrongBook.clear() }) { Text("Xoá") }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            val list = tasks
            // An error takes precedence over the list, so a failed test generation also replaces
            // the type cards with its message.
            when {
                error != null -> Text(error!!, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                list == null -> CircularProgressIndicator(Modifier.padding(20.dp), color = Vermillion)
                list.isEmpty() -> Text("Chưa có đề ${vm.level}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                else -> (listOf(ExamTaskSummaryDTO("", "Đề tổng hợp", list.sumOf { it.count })) + list).forEach { t ->
                    Card(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable {
                            // The first card is a synthetic entry with an empty task code and the
                            // summed count of all types. Its empty code is sent as null, which
                            // asks for a mixed test. An empty reply starts nothing and leaves the
                            // list on screen.
                            scope.launch {
                                runCatching { NoryokudoApi.generateExam(vm.level, EXAM_COUNT, t.task.ifEmpty { null }) }
                                    .onSuccess { if (it.isNotEmpty()) start(it, t.task.ifEmpty { null }) }
                                    .onFailure { error = "Không tạo được đề — kiểm tra kết nối" }
                            }
                        },
                        shape = RoundedCornerShape(NKRadius.card), border = CardDefaults.outlinedCardBorder(false),
                    ) {
                        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(NkIcons.exam, null, tint = Vermillion)
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text(t.taskLabel.ifEmpty { t.task }, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                                // Shows stock and test size; a stock of 25 gives min(10, 25) = 10.
                                Text("${t.count} câu trong kho · đề ${minOf(EXAM_COUNT, t.count)} câu", fontSize = 11.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            Icon(NkIcons.forward, null, tint = Vermillion)
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
            // Ends the list view here, so the test view below is composed only when questions is
            // non-null.
            return@Column
        }

        val done = result
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Clearing questions returns to the list and, through the timer effect's key, stops
            // the countdown without submitting.
            Icon(NkIcons.back, "Quay lại", Modifier.size(20.dp).clickable { questions = null }, tint = Vermillion)
            Spacer(Modifier.weight(1f))
            if (done == null) {
                Icon(NkIcons.timer, null, Modifier.size(16.dp), tint = if (left < 60) Vermillion else Gold)
                // Minutes and zero-padded seconds: 75 left shows " 1:15". Under 60 the icon turns
                // Vermillion.
                Text(" %d:%02d".format(left / 60, left % 60), fontSize = 14.sp)
            }
        }
        if (done == null) Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(NkIcons.scan, null, Modifier.size(18.dp), tint = Vermillion)
            Text(" Phiếu trả lời:", fontSize = 13.sp)
            TextButton(onClick = { camera.launch(null) }) { Text("Chụp phiếu") }
            TextButton(onClick = { gallery.launch("image/*") }) { Text("Chọn ảnh") }
        }
        // The sheet note is hidden once the test is graded.
        omrNote?.takeIf { done == null }?.let { Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        if (done != null) {
            Card(Modifier.fillMaxWidth().padding(vertical = 8.dp), shape = RoundedCornerShape(NKRadius.card)) {
                Column(Modifier.padding(14.dp)) {
                    Text("Đúng ${done.correct}/${done.total} · ${done.percent}%", fontSize = 20.sp, fontWeight = FontWeight.Bold,
                        color = if (done.percent >= 60) Sage else Vermillion)
                    // Same minute:second format as the timer: 185 seconds shows "3:05".
                    Text("Thời gian ${done.seconds / 60}:%02d".format(done.seconds % 60), fontSize = 12.sp)
                    done.perTask.forEach { (k, v) -> Text("$k: $v", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
            }
        }
        qs.forEachIndexed { n, q ->
            Spacer(Modifier.height(12.dp))
            Text("Câu ${n + 1} · ${q.questionTitle}", color = Vermillion, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            q.contextText?.takeIf { it.isNotEmpty() }?.let { Text(it, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            Text(q.question, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            q.options.forEachIndexed { i, opt ->
                val picked = answers[q.id] == i
                // Before grading only the picked option is tinted, in Gold. After grading the
                // correct option is Sage and a wrong pick is Vermillion; a right pick stays Sage
                // because that branch comes first.
                val tint = when {
                    done != null && i == q.correctIndex -> Sage
                    done != null && picked -> Vermillion
                    picked -> Gold
                    else -> null
                }
                Card(
                    Modifier.fillMaxWidth().padding(vertical = 2.dp).clickable(enabled = done == null) { answers[q.id] = i },
                    shape = RoundedCornerShape(NKRadius.card),
                    colors = CardDefaults.cardColors(containerColor = tint?.copy(alpha = 0.2f) ?: MaterialTheme.colorScheme.surface),
                ) {
                    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Option letter from the index: 0 gives A, 2 gives C.
                        Text("${'A' + i}", fontWeight = FontWeight.Bold, color = tint ?: MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.width(10.dp))
                        Text(opt, fontSize = 14.sp)
                    }
                }
            }
            if (done != null && q.explanationVi.isNotEmpty()) Text(q.explanationVi, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(16.dp))
        // Submitting is allowed with unanswered questions; the label shows answered over total.
        if (done == null) Button(onClick = { submit() }, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Vermillion)) {
            Text("Nộp bài (${answers.size}/${qs.size})")
        } else Button(onClick = { questions = null }, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = Vermillion)) {
            Text("Về danh sách đề")
        }
        Spacer(Modifier.height(24.dp))
    }
}
