/*
 * Draws one lesson vocabulary card from a DTO inside a Compose column: a header row with an
 * optional thumbnail, the word, its reading and hv, a learned dot, a learn button and an arrow,
 * then the meaning. When expanded is true, it adds a cleaned mnemonic, a Japanese example sentence
 * with a speak button that passes the sentence to JaTts, and a large image. The card keeps no
 * state of its own. The caller supplies the expanded flag and the learned set, and receives learn
 * taps through onLearn, so the card changes only when it is drawn again with new values.
 */
package com.evtaria.noryokudo.ui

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.core.LessonVocabItemDTO
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.ui.theme.Gold

/**
 * Every input is a constructor value, so one instance describes one fixed card; a new instance is
 * needed to show a changed expanded flag or learned set.
 */
internal class LessonVocabCardContent(
    private val dto: LessonVocabItemDTO,
    private val expanded: Boolean,
    private val learned: Set<String>,
    /** Nút "Đã học": đánh dấu từ là đã học (LessonScreen chuyển tới vm.markLearned). */
    private val onLearn: (LessonVocabItemDTO) -> Unit
) {
    /**
     * Declared with a ColumnScope receiver, so it can only be called from inside a Column.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // thumbnail next to the word
                NoryokudoApi.imageUrl(dto.imageUrl)?.let { url ->
                    val painter = nkImagePainter()
                    AsyncImage(
                        model = url, contentDescription = dto.expr,
                        modifier = Modifier.size(52.dp).clip(RoundedCornerShape(10.dp)),
                        placeholder = painter, error = painter, fallback = painter,
                        contentScale = ContentScale.Crop
                    )
                    Spacer(Modifier.width(10.dp))
                }
                // weight(1f) gives the text all leftover width, which keeps the dot, the button
                // and the arrow at the right edge.
                Column(Modifier.weight(1f)) {
                    Text(dto.expr, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        dto.reading + " · " + dto.hv,
                        fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The key is "vocab:" plus the id, so id 42 is looked up as "vocab:42"; entries in
                // the learned set must use this same prefix.
                LearnedDot(learned.contains("vocab:" + dto.id))
                // The tap only reports the DTO; the dot changes only after the caller passes a
                // learned set that contains the key.
                IconButton(onClick = { onLearn(dto) }, modifier = Modifier.size(36.dp)) {
                    Icon(
                        Icons.Filled.Spa,
                        "Đã học",
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.size(22.dp)
                    )
                }
                // The card sets no click handler for expanding; this glyph only reflects the
                // expanded flag it was given.
                Text(if (expanded) "⌃" else "⌄", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp)
            }
            Text(dto.meaning, fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))

            if (expanded) {
                Spacer(Modifier.height(10.dp))
                dto.mnemonic?.let { m ->
                    Text("Ghi nhớ", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Gold)
                    // Runs of asterisks and underscores are removed, so "**taberu**" shows as
                    // "taberu"; underscores that belong in the text are removed too.
                    Text(m.replace(Regex("[*_]+"), ""), fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                }
                // The example row appears only when exJa is non-empty, and exVi is shown below it
                // only when it is non-empty too.
                if (dto.exJa.isNotEmpty()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(dto.exJa, fontSize = 14.sp)
                            if (dto.exVi.isNotEmpty()) Text(dto.exVi, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        IconButton(onClick = { vocabExampleClick(dto) }, modifier = Modifier.size(32.dp)) {
                            Icon(
                                Icons.Filled.VolumeUp,
                                "Nghe câu", tint = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                    }
                }
                NoryokudoApi.imageUrl(dto.imageUrl)?.let { url ->
                    val painter = nkImagePainter()
                    Spacer(Modifier.height(8.dp))
                    // This uses the same URL as the thumbnail, but Fit shows the whole picture
                    // inside 190 dp, while the 52 dp thumbnail is cropped.
                    AsyncImage(
                        model = url, contentDescription = dto.expr,
                        modifier = Modifier.fillMaxWidth().height(190.dp),
                        placeholder = painter, error = painter, fallback = painter,
                        contentScale = ContentScale.Fit
                    )
                }
            }
        }
    }
}

/** Nút "Nghe câu": đọc câu ví dụ tiếng Nhật. */
private fun vocabExampleClick(dto: LessonVocabItemDTO) = JaTts.speak(dto.exJa)
