package com.evtaria.noryokudo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.core.SentencePatternDTO
import com.evtaria.noryokudo.ui.theme.Vermillion

/**
 * Renders one sentence-pattern card. Content is a ColumnScope extension, so it can only be called
 * from inside a Column.
 */
internal class PatternCardContent(private val dto: SentencePatternDTO) {

    @Composable
    fun ColumnScope.Content() {
        // Reads the constructor's DTO through the outer instance, since this function also has a
        // ColumnScope receiver.
        val dto = this@PatternCardContent.dto
        Column(Modifier.padding(14.dp)) {
            // An empty name or formula skips its Text entirely, so no blank row takes space.
            if (dto.patternName.isNotEmpty()) {
                Text(dto.patternName, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            if (dto.formulaStructure.isNotEmpty()) {
                Text(dto.formulaStructure, color = Vermillion, fontSize = 12.sp)
            }
            Spacer(Modifier.height(6.dp))
            // Tapping the example sentence reads it aloud.
            Column(Modifier.clickable { JaTts.speak(dto.sentenceJa) }) {
                Text(dto.sentenceJa, fontSize = 15.sp, lineHeight = 24.sp)
                // Both null and empty hide the reading line. It sits inside the clickable Column,
                // so tapping it also speaks.
                dto.furigana?.takeIf { it.isNotEmpty() }?.let {
                    Text(it, color = Vermillion, fontSize = 11.sp)
                }
                if (dto.sentenceVi.isNotEmpty()) {
                    Text(dto.sentenceVi, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                }
            }
            // The spacer is inside the let, so a missing note leaves no trailing gap.
            dto.usageNote?.takeIf { it.isNotEmpty() }?.let {
                Spacer(Modifier.height(6.dp))
                Row {
                    // The null description marks the icon as decorative; the note text beside it
                    // carries the meaning.
                    Icon(
                        NkIcons.lightbulb, null,
                        modifier = Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                }
            }
        }
    }
}
