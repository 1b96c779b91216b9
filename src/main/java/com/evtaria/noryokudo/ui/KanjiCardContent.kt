/*
 * Lays out one kanji card body inside the caller's column: a picture or stamp of the character,
 * with its text details beside it. The caller sets expansion through expanded and passes the
 * learned keys, so the card holds no state beyond remembered click handlers. When expanded, it
 * adds the mnemonic and related-word rows, whose taps go through RelatedWordClick to JaTts.
 */
package com.evtaria.noryokudo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.core.LessonKanjiItemDTO
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.RelatedWordDTO
import com.evtaria.noryokudo.ui.theme.Gold
import com.evtaria.noryokudo.ui.theme.NKHanko
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Sage

// ── Kanji card (expand to reveal mnemonic + related words) ──

@Composable
internal fun ColumnScope.KanjiCardContent(dto: LessonKanjiItemDTO, expanded: Boolean, learned: Set<String>) {
    Row(modifier = Modifier.padding(14.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // A null URL switches the thumbnail to an NKHanko stamp of the character, so the row
        // always has a leading visual.
        val imgUrl = NoryokudoApi.imageUrl(dto.imageUrl)
        if (imgUrl != null) {
            // One painter serves as placeholder, error and fallback, so loading, failed and
            // missing images all look the same.
            val ph = nkImagePainter()
            AsyncImage(model = imgUrl, contentDescription = dto.ch, modifier = Modifier.size(72.dp).clip(RoundedCornerShape(NKRadius.control)), placeholder = ph, error = ph, fallback = ph, contentScale = ContentScale.Crop)
        }
        else NKHanko(dto.ch, size = 52.dp)
        Spacer(Modifier.width(14.dp))
        // Weight 1 gives this column all the width left after the 72 dp image and the 14 dp
        // spacer.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Learned entries are keyed with a type prefix, so the character 水 is looked up as
                // kanji:水.
                LearnedDot("kanji:" + dto.ch in learned)
                Spacer(Modifier.width(6.dp))
                Text(text = dto.hv + " · " + dto.meaning, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            }
            Text(text = "Âm on: " + dto.on + " · Âm kun: " + dto.kun, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            Text(text = "${dto.strokes} nét · Bộ ${dto.radical}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            // When collapsed, only the three header lines show.
            if (expanded) {
                Spacer(Modifier.height(8.dp))
                // An empty mnemonic drops both its heading and its body; otherwise runs of
                // asterisks or underscores are removed, so **mizu** becomes mizu.
                if (dto.mnemonic.isNotEmpty()) {
                    Text(text = "Ghi nhớ", color = Gold, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    // Markdown emphasis markers are stripped from the mnemonic
                    Text(text = dto.mnemonic.replace(Regex("[*_]+"), ""), fontSize = 13.sp)
                }
                // Up to four related words, each row clickable
                val related: List<RelatedWordDTO>? = dto.relatedWords?.takeIf { it.isNotEmpty() }
                // takeIf turns an empty list into null, so a null list and an empty list both hide
                // the section and its heading.
                if (related != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(text = "Từ liên quan", color = Sage, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    // take(4) returns the whole list when it has fewer than four entries.
                    for (r in related.take(4)) {
                        // Keyed on r, the handler object survives recomposition and is rebuilt
                        // only when the word changes.
                        val onClick = remember(r) { RelatedWordClick(r) }
                        Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                            // Weight 1 lets the expression take the free width, which pushes the
                            // meaning to the row's end.
                            Text(text = r.expression + " (" + r.reading + ")", modifier = Modifier.weight(1f), fontSize = 13.sp)
                            Text(text = r.meaning, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}

/** Chạm một từ liên quan: đọc từ đó (cách đọc nếu có). */
private class RelatedWordClick(private val r: RelatedWordDTO) : () -> Unit {
    /**
     * ifEmpty falls back to the expression only when the reading is exactly the empty string.
     */
    override fun invoke() = JaTts.speak(r.reading.ifEmpty { r.expression })
}
