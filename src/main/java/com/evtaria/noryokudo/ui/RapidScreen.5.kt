package com.evtaria.noryokudo.ui

import androidx.compose.foundation.clickable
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtaria.noryokudo.core.CourseLessonDTO
import com.evtaria.noryokudo.ui.theme.Vermillion

// Body of the lesson picker: a loading message while the list is null, an empty-state
// message when it has no lessons, otherwise a scrollable list of selectable lessons.
@Composable
private fun LessonPickerBody(
    pickerLessons: MutableState<List<CourseLessonDTO>>,
    lessonPicker: MutableState<CourseLessonDTO?>,
    lessonNo: MutableIntState,
    lessonLabel: MutableState<String>,
) {
    val loaded: List<CourseLessonDTO>? = pickerLessonsOf(pickerLessons)
    // The null branch must come first: when-branches are tried in order, and only after it is
    // Kotlin able to smart-cast loaded to non-null for isEmpty and forEach.
    when {
        loaded == null ->
            Text("Đang tải danh sách bài…", fontSize = 14.sp)
        loaded.isEmpty() ->
            Text("Chưa có danh sách bài — mở tab Lộ trình trước.", fontSize = 14.sp)
        else -> Column(Modifier.verticalScroll(rememberScrollState())) {
            // A scrolling Column composes every lesson at once rather than lazily, so the whole
            // list is built even when most of it is off screen.
            loaded.forEach { item ->
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { selectLesson(item, lessonPicker, lessonNo, lessonLabel) }
                        .padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The fixed 32.dp width keeps the titles lined up whatever the digit count;
                    // review blocks get their number in vermillion.
                    Text(
                        "${item.lessonNo}",
                        fontWeight = FontWeight.Bold,
                        color = if (item.isReviewBlock) Vermillion else MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.width(32.dp),
                    )
                    Column {
                        // Review blocks replace the title with a block label, so their number
                        // appears only in the left column.
                        Text(
                            if (item.isReviewBlock) "Ôn tập khối" else "Bài ${item.lessonNo}",
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        Text(
                            "${item.vocabCount} từ · ${item.kanjiCount} kanji · ${item.grammarCount} ngữ pháp",
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}
