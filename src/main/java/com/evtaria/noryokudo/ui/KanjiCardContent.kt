package com.evtaria.noryokudo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.core.LessonKanjiItemDTO
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.RelatedWordDTO
import com.evtaria.noryokudo.ui.theme.NKHanko
import com.evtaria.noryokudo.ui.theme.NKRadius

// ── Kanji card (expand to reveal mnemonic + related words) ──

@Composable
internal fun ColumnScope.KanjiCardContent(dto: LessonKanjiItemDTO, expanded: Boolean, learned: Set<String>) {
    androidx.compose.foundation.layout.Row(modifier = androidx.compose.ui.Modifier.padding(14.dp), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start, verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        val imgUrl = NoryokudoApi.imageUrl(dto.imageUrl)
        // When no image URL comes back, the character is drawn as a 52dp hanko instead.
        if (imgUrl != null) {
            val ph = nkImagePainter()
            // One painter serves placeholder, error and fallback, so loading, a failed load and a
            // null model all look the same. The image is cropped to fill 72dp.
            coil.compose.AsyncImage(model = imgUrl, contentDescription = dto.ch, modifier = androidx.compose.ui.Modifier.size(72.dp).clip(androidx.compose.foundation.shape.RoundedCornerShape(NKRadius.control)), placeholder = ph, error = ph, fallback = ph, contentScale = androidx.compose.ui.layout.ContentScale.Crop)
        }
        else NKHanko(dto.ch, size = 52.dp)
        androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(14.dp))
        // Weight 1 gives the text column all the width left after the image and spacer.
        androidx.compose.foundation.layout.Column(modifier = androidx.compose.ui.Modifier.weight(1f), verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top, horizontalAlignment = androidx.compose.ui.Alignment.Start) {
            androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically, horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start) {
                // `in` binds looser than `+`, so this tests the "kanji:"-prefixed key, not the
                // bare character. The learned set holds keys with this prefix.
                LearnedDot("kanji:" + dto.ch in learned)
                androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(6.dp))
                Text(text = dto.hv + " · " + dto.meaning, fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold, fontSize = 15.sp)
            }
            Text(text = "Âm on: " + dto.on + " · Âm kun: " + dto.kun, color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            Text(text = "${dto.strokes} nét · Bộ ${dto.radical}", color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            if (expanded) {
                androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(8.dp))
                // An empty mnemonic hides the "Ghi nhớ" header too.
                if (dto.mnemonic.isNotEmpty()) {
                    Text(text = "Ghi nhớ", color = com.evtaria.noryokudo.ui.theme.Gold, fontSize = 11.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
                    // Markdown emphasis markers are stripped from the mnemonic
                    Text(text = dto.mnemonic.replace(Regex("[*_]+"), ""), fontSize = 13.sp)
                }
                // Up to four related words, each row clickable
                val related: List<RelatedWordDTO>? = dto.relatedWords?.takeIf { it.isNotEmpty() }
                // Null here covers both a missing list and an empty one, so the header never shows
                // without rows under it.
                if (related != null) {
                    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(6.dp))
                    Text(text = "Từ liên quan", color = com.evtaria.noryokudo.ui.theme.Sage, fontSize = 11.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold)
                    for (r in related.take(4)) {
                        // Keyed on r, so the same handler object survives recompositions and is
                        // rebuilt only when the related word changes.
                        val onClick = remember(r) { RelatedWordClick(r) }
                        androidx.compose.foundation.layout.Row(modifier = androidx.compose.ui.Modifier.fillMaxWidth().clickable(onClick = onClick), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start, verticalAlignment = androidx.compose.ui.Alignment.Top) {
                            // Weight 1 lets the expression take the free width and wrap, which
                            // keeps the meaning pinned to the right edge.
                            Text(text = r.expression + " (" + r.reading + ")", modifier = androidx.compose.ui.Modifier.weight(1f), fontSize = 13.sp)
                            Text(text = r.meaning, color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}

/** Chạm một từ liên quan: đọc từ đó (cách đọc nếu có). */
private class RelatedWordClick(private val r: RelatedWordDTO) : () -> Unit {
    override fun invoke() = JaTts.speak(r.reading.ifEmpty { r.expression })
}
