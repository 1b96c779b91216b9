/*
 * Shows the conjugation of one verb, chosen from a row of chips holding verbs of the current level
 * or typed into a text field. Both paths end in show, which asks Conjugate.of for the result and
 * then either fills the form cards or sets an error message. A LaunchedEffect fills the chip list,
 * reloads it whenever vm.level changes and keeps only entries that conjugate. Each form card
 * speaks its reading through JaTts.
 */
package com.evtaria.noryokudo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.ConjugationResultDTO
import com.evtaria.noryokudo.core.Conjugate
import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.VocabDTO
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Vermillion
import kotlinx.coroutines.launch

/** The 15 forms the conjugator returns, by name, with their Vietnamese labels. */
val CONJ_FORMS: Map<String, String> = linkedMapOf(
    "dictionary" to "Thể từ điển", "masu" to "Thể lịch sự (ます)", "masen" to "Phủ định lịch sự (ません)",
    "nai" to "Thể phủ định (ない)", "ta" to "Thể quá khứ (た)", "nakatta" to "Quá khứ phủ định (なかった)",
    "te" to "Thể て", "potential" to "Thể khả năng", "passive" to "Thể bị động", "causative" to "Thể sai khiến",
    "causative_passive" to "Thể sai khiến bị động", "volitional" to "Thể ý chí", "imperative" to "Thể mệnh lệnh",
    "ba" to "Thể điều kiện (ば)", "tara" to "Thể điều kiện (たら)",
)

/**
 * Maps a result's group id to its label; the result header shows any group id not listed here as
 * the raw id.
 */
private val GROUPS = mapOf("godan" to "Nhóm 1 (五段)", "ichidan" to "Nhóm 2 (一段)", "suru" to "Nhóm 3 (する)", "kuru" to "Nhóm 3 (来る)")

/**
 * Chia động từ — chọn động từ của level hoặc gõ vào, xem nhóm và 15 thể, chạm loa để nghe.
 */
@Composable
fun ConjugationScreen(vm: AppViewModel) {
    val scope = rememberCoroutineScope()
    // Every value here lives only in this composition. input is both the field text and the key
    // that selects a chip, and after a show, message is non-null exactly when result is null.
    var verbs by remember { mutableStateOf<List<VocabDTO>>(emptyList()) }
    var input by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<ConjugationResultDTO?>(null) }
    var message by remember { mutableStateOf<String?>(null) }

    // Restarts on every change of vm.level and cancels a load still in flight. A failed search
    // yields no chips, and an entry is kept only if Conjugate.of neither throws nor returns null
    // for it, so every chip can be conjugated.
    LaunchedEffect(vm.level) {
        verbs = runCatching { NoryokudoApi.searchVocab(level = vm.level) }.getOrDefault(emptyList())
            .filter { v -> runCatching { Conjugate.of(v.term, v.reading, verbPos(v)) }.getOrNull() != null }
    }

    // Puts the chosen term in the field first, so the matching chip turns selected, then
    // conjugates; a throw from Conjugate.of counts as null. message is derived after result is
    // set, so the two never disagree.
    fun show(v: VocabDTO) = scope.launch {
        input = v.term
        result = runCatching { Conjugate.of(v.term, v.reading, verbPos(v)) }.getOrNull()
        message = if (result == null) "Không chia được「${v.term}」— hãy nhập một động từ" else null
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp).verticalScroll(rememberScrollState())) {
        Spacer(Modifier.height(16.dp))
        Text("15 thể động từ · ${vm.level}", fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A chip counts as selected whenever the field text equals its term, so typing a known
            // verb by hand also highlights its chip.
            items(verbs) { v -> FilterChip(selected = input == v.term, onClick = { show(v) }, label = { Text(v.term) }) }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each edit is trimmed, so leading and trailing spaces never reach the field. A field
            // holding only spaces becomes empty, which disables the Chia button.
            OutlinedTextField(input, { input = it.trim() }, Modifier.weight(1f), label = { Text("Động từ") }, singleLine = true)
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = {
                    // A typed word takes the reading and tags of its dictionary entry when the server knows it.
                    val q = input
                    scope.launch {
                        // q is read before launching, so later typing does not change this lookup.
                        // Of up to five results, the first whose term or reading equals q wins; a
                        // failed search or no match conjugates a bare VocabDTO built from q alone.
                        val v = runCatching { NoryokudoApi.searchVocab(q, limit = 5) }.getOrDefault(emptyList())
                            .firstOrNull { it.term == q || it.reading == q } ?: VocabDTO(expression = q)
                        show(v)
                    }
                },
                enabled = input.isNotEmpty(),
                colors = ButtonDefaults.buttonColors(containerColor = Vermillion),
            ) { Text("Chia") }
        }
        // After a failed conjugation this message takes the place of the cards, because result is
        // null then.
        message?.let { Text(it, Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        result?.let { r ->
            Spacer(Modifier.height(12.dp))
            // An unknown group id is shown as the raw id rather than hidden.
            Text(GROUPS[r.group] ?: r.group, color = Vermillion, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            r.forms.forEach { f ->
                Card(Modifier.fillMaxWidth().padding(vertical = 3.dp), shape = RoundedCornerShape(NKRadius.card)) {
                    Row(Modifier.padding(horizontal = 14.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // Form names absent from CONJ_FORMS fall back to the raw name the same
                            // way.
                            Text(CONJ_FORMS[f.name] ?: f.name, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Text(f.expression, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                            // The reading line is skipped when it equals the expression, as for a
                            // form written wholly in kana.
                            if (f.reading != f.expression) Text(f.reading, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // Speaks the reading, or the expression when the reading is empty.
                        IconButton(onClick = { JaTts.speak(f.reading.ifEmpty { f.expression }) }) {
                            Icon(NkIcons.speak, contentDescription = null, tint = Vermillion)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
