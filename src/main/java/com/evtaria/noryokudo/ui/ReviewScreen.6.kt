package com.evtaria.noryokudo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.core.Prefs
import com.evtaria.noryokudo.core.VaultItemState
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Gold
import com.evtaria.noryokudo.ui.theme.Vermillion

// Content of one review card: level/type chip, term, reading, speak button, then either
// the quiz prompt, the revealed answer (Han-Viet, meaning, example) or a tap hint.
@Composable
private fun ColumnScope.ReviewCardContent(
    card: VaultItemState,
    exampleCache: SnapshotStateMap<String, Pair<String, String>>,
    quizMode: MutableState<Boolean>,
    flipped: MutableState<Boolean>
) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Surface(shape = RoundedCornerShape(NKRadius.control), color = Vermillion.copy(alpha = .1f)) {
            // Empty level becomes null and is dropped by listOfNotNull, so no leading separator
            // appears. For example, level "N3" with type "vocab" gives "N3 · Từ vựng", and an
            // empty level gives just "Từ vựng". Unknown types fall back to the upper-cased raw
            // type.
            Text(
                listOfNotNull(
                    card.level.ifEmpty { null },
                    when(card.itemType) {
                        "kanji" -> "Hán tự"
                        "vocab" -> "Từ vựng"
                        "grammar" -> "Ngữ pháp"
                        else -> card.itemType.uppercase()
                    }
                ).joinToString(" · "),
                Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                color = Vermillion,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
        Spacer(Modifier.height(14.dp))
        // Kanji cards use a larger serif face than vocab and grammar.
        val isKanji = card.itemType == "kanji"
        Text(
            card.termDisplay,
            fontSize = if (isKanji) 56.sp else 36.sp,
            fontWeight = if (isKanji) FontWeight.Medium else FontWeight.Bold,
            fontFamily = if (isKanji) FontFamily.Serif else FontFamily.Default
        )
        
        card.reading?.let { reading ->
            Text(reading, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 15.sp, fontFamily = FontFamily.Serif)
        }
        
        Spacer(Modifier.height(6.dp))
        // Speaks the reading when present, otherwise the displayed term.
        TextButton(onClick = {
            JaTts.speak(card.reading ?: card.termDisplay)
        }) { Icon(Icons.Default.VolumeUp, null, tint = Vermillion, modifier = Modifier.size(20.dp)) }

        // Quiz mode is checked before flipped, so the answer stays hidden during a quiz even when
        // the card is flipped.
        if (quizMode.value) {
            Text("Chọn nghĩa đúng", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        } else if (flipped.value) {
            Spacer(Modifier.height(12.dp))
            
            // Each answer row is omitted when its field is null. Its visibility is passed through
            // HintReveal with the matching preference and the card key.
            card.hanViet?.let { hv ->
                HintReveal(Prefs.hintHideHanViet.value, card.itemKey, "Hán-Việt đang ẩn") {
                    Text(hv, color = Gold, fontSize = 15.sp)
                }
            }
            card.meaningVi?.let { mv ->
                HintReveal(Prefs.hintHideMeaning.value, card.itemKey, "Nghĩa đang ẩn") {
                    Text(mv, fontSize = 17.sp)
                }
            }
            
            // Only show an example that is non-empty and differs from the term itself.
            val ex = exampleCache["${card.itemType}:${card.itemKey}"]
            // The cache key joins item type and item key, so the same key under two types stays
            // separate. With no cache entry, nothing is drawn here.
            ex?.takeIf { it.first.isNotEmpty() && it.first != card.termDisplay }?.let { (exampleJa, exampleVi) ->
                Spacer(Modifier.height(10.dp))
                Column(
                    Modifier.fillMaxWidth().clickable { JaTts.speak(exampleJa) }.padding(horizontal = 4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The example is capped at two lines and its translation at one, both
                    // ellipsized, to bound the card height.
                    Text(exampleJa, fontSize = 14.sp, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 2)
                    // An empty translation drops only the Vietnamese line; the Japanese example
                    // still shows and stays tappable.
                    if (exampleVi.isNotEmpty()) {
                        HintReveal(Prefs.hintHideExample.value, card.itemKey, "Bản dịch ví dụ đang ẩn") {
                            Text(exampleVi, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1)
                        }
                    }
                }
            }
        } else {
            Spacer(Modifier.height(16.dp))
            Text("Chạm thẻ hoặc bấm nút dưới để xem nghĩa", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}
