package com.evtaria.noryokudo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.CourseLessonDTO
import com.evtaria.noryokudo.core.VaultItemState
import com.evtaria.noryokudo.ui.theme.Vermillion
import kotlinx.coroutines.CoroutineScope

// Click handler for the quiz option at index i.
private fun reviewScreenQuizOptionClick(
    i: Int,
    scope: CoroutineScope,
    quizPicked: MutableState<Any?>,
    deck: MutableState<Any?>,
    idx: MutableIntState,
    quizOptions: MutableState<Any?>,
    quizShownAt: MutableState<Any?>,
    vm: AppViewModel,
    flipped: MutableState<Any?>,
    quizMode: MutableState<Any?>
) {
    // Only the argument order differs: the option index goes last in reviewScreenPickQuiz.
    reviewScreenPickQuiz(scope, quizPicked, deck, idx, quizOptions, quizShownAt, vm, flipped, quizMode, i)
}

// Click handler for a rating button on the current card.
private fun reviewScreenRatingClick(
    card: VaultItemState,
    r: RatingButton,
    scope: CoroutineScope,
    vm: AppViewModel,
    deck: MutableState<Any?>,
    idx: MutableIntState,
    flipped: MutableState<Any?>,
    quizMode: MutableState<Any?>,
    quizOptions: MutableState<Any?>,
    quizPicked: MutableState<Any?>,
    quizShownAt: MutableState<Any?>
) {
    // Only the rating value of the button is forwarded, not the button itself.
    reviewScreenRate(scope, vm, deck, idx, flipped, quizMode, quizOptions, quizPicked, quizShownAt, card, r.rating)
}

@Composable
fun reviewScreenLessons(
    lessons: List<CourseLessonDTO>,
    scope: CoroutineScope,
    vm: AppViewModel,
    lessonPicker: MutableState<Any?>,
    deck: MutableState<Any?>,
    idx: MutableIntState,
    flipped: MutableState<Any?>,
    lessonTitle: MutableState<Any?>,
    exampleCache: SnapshotStateMap<Any?, Any?>,
    quizMode: MutableState<Any?>,
    quizOptions: MutableState<Any?>,
    quizPicked: MutableState<Any?>,
    quizShownAt: MutableState<Any?>
) {
    // An empty lesson list shows a hint instead of an empty scrolling column.
    if (lessons.isEmpty()) {
        Text("Chưa có danh sách bài — mở tab Lộ trình trước.", fontSize = 14.sp)
    } else {
        // Every lesson row is composed at once, since this is a plain Column with a scroll
        // modifier rather than a lazy list.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            lessons.forEach { l ->
                val onClick = remember(scope, vm, l) {
                    {
                        // The handler is remembered with keys scope, vm and the lesson only, so it
                        // is rebuilt when one of those changes; the state holders it captures are
                        // not keys, so swapping them without changing a key leaves the old ones in
                        // use.
                        reviewScreenLessonClick(
                            l, lessonPicker, scope, deck, idx, flipped, lessonTitle, vm, exampleCache,
                            quizMode, quizOptions, quizPicked, quizShownAt
                        )
                    }
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onClick)
                        .padding(vertical = 10.dp),
                ) {
                    // The fixed 32dp width keeps the titles aligned whatever the number's digit
                    // count; review blocks get the vermillion color.
                    Text(
                        l.lessonNo.toString(),
                        modifier = Modifier.width(32.dp),
                        color = if (l.isReviewBlock) Vermillion else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.Bold,
                    )
                    Column {
                        // Review blocks show a fixed label instead of their lesson number.
                        Text(if (l.isReviewBlock) "Ôn tập khối" else "Bài ${l.lessonNo}", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        Text("${l.vocabCount} từ · ${l.kanjiCount} kanji · ${l.grammarCount} ngữ pháp", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
