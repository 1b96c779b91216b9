/*
 * Renders one lesson grammar item as a card inside a Compose column: the pattern with a speaker
 * button, its meaning, optional usage and formula lines, each example sentence with its own
 * speaker button, and an optional mnemonic. The card class holds the item and exposes Content as a
 * ColumnScope extension, so it can only be called inside a Column. Each speaker button calls a
 * top-level helper that passes text to JaTts.speak.
 */
package com.evtaria.noryokudo.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.core.LessonGrammarExampleDTO
import com.evtaria.noryokudo.core.LessonGrammarItemDTO
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Gold
import com.evtaria.noryokudo.ui.theme.Vermillion

/**
 * The item is a private val, so showing a different item needs a new card instance.
 */
internal class LessonScreenGrammarItemCard(
    private val grammarItem: LessonGrammarItemDTO,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f gives the pattern all width left after the 32dp button, keeping the
                // button at the right edge.
                Text(grammarItem.pattern, modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 17.sp, color = Vermillion)
                IconButton(onClick = { grammarItemClick(grammarItem) }, modifier = Modifier.size(32.dp)) { GrammarItemIcon() }
            }
            Text(grammarItem.meaning, fontSize = 14.sp)
            // Usage and formula are hidden only when empty; a blank string of spaces still
            // renders.
            if (grammarItem.usage.isNotEmpty()) Text(grammarItem.usage, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (grammarItem.formula.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Surface(shape = RoundedCornerShape(NKRadius.control), color = MaterialTheme.colorScheme.secondaryContainer) { grammarFormulaContent(grammarItem) }
            }
            // Each example is preceded by an 8dp spacer, so with no examples nothing is added
            // after the formula.
            for (dto in grammarItem.examples) {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(dto.ja, fontSize = 14.sp)
                        Text(dto.vi, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    IconButton(onClick = { grammarExampleClick(dto) }, modifier = Modifier.size(30.dp)) { GrammarItemIcon() }
                }
            }
            // Hidden only when null; an empty mnemonic still shows the heading. With the stripping
            // below, "**te**_form_" displays as "teform".
            grammarItem.mnemonic?.let { mem ->
                Spacer(Modifier.height(8.dp))
                Text("Ghi nhớ", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Gold)
                // Strip '*' and '_' emphasis markers from the mnemonic text
                Text(mem.replace("[*_]+".toRegex(), ""), fontSize = 13.sp)
            }
        }
    }
}

/** Nút loa của mẫu ngữ pháp: đọc mẫu (cách đọc nếu có). */
private fun grammarItemClick(g: LessonGrammarItemDTO) = JaTts.speak(g.reading ?: g.pattern)

/** Nút loa của một câu ví dụ: đọc câu tiếng Nhật. */
private fun grammarExampleClick(ex: LessonGrammarExampleDTO) = JaTts.speak(ex.ja)

/**
 * One 18dp icon serves both the 32dp pattern button and the 30dp example buttons.
 */
@Composable
private fun GrammarItemIcon() {
    Icon(NkIcons.speak, contentDescription = "Nghe", tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(18.dp))
}

/** Công thức của mẫu, trong khung secondaryContainer. */
@Composable
private fun grammarFormulaContent(g: LessonGrammarItemDTO) {
    Text(g.formula, modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSecondaryContainer)
}
