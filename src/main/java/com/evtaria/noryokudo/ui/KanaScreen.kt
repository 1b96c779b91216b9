/*
 * Shows three kana tables (basic, voiced and contracted sounds) as tappable cards that speak their
 * kana aloud. Each table is built once from "kana/romaji" strings that `row` splits into cells,
 * with null marking an empty slot. `KanaScreen` holds a hiragana/katakana switch and passes it
 * down to `KanaGrid`, which converts each cell to katakana when that switch is set. `KanaGrid`
 * lays out every table row as five equal-width slots, so columns line up across all rows and
 * tables.
 */
package com.evtaria.noryokudo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.ui.theme.Vermillion

/** Một ô kana trong bảng. */
private data class KanaCell(val kana: String, val romaji: String)

/**
 * Splits each entry at its first slash into kana and romaji, so "きゃ/kya" becomes KanaCell("きゃ",
 * "kya"); a null entry stays null as a gap. An entry with no slash puts the whole string in both
 * fields.
 */
private fun row(vararg cells: String?): List<KanaCell?> = cells.map { c ->
    c?.let { KanaCell(it.substringBefore("/"), it.substringAfter("/")) }
}

/**
 * Columns follow the vowels a, i, u, e, o; the nulls in the ya and wa rows keep the remaining
 * cells under their matching vowel.
 */
private val SEION: List<List<KanaCell?>> = listOf(
    row("あ/a", "い/i", "う/u", "え/e", "お/o"),
    row("か/ka", "き/ki", "く/ku", "け/ke", "こ/ko"),
    row("さ/sa", "し/shi", "す/su", "せ/se", "そ/so"),
    row("た/ta", "ち/chi", "つ/tsu", "て/te", "と/to"),
    row("な/na", "に/ni", "ぬ/nu", "ね/ne", "の/no"),
    row("は/ha", "ひ/hi", "ふ/fu", "へ/he", "ほ/ho"),
    row("ま/ma", "み/mi", "む/mu", "め/me", "も/mo"),
    row("や/ya", null, "ゆ/yu", null, "よ/yo"),
    row("ら/ra", "り/ri", "る/ru", "れ/re", "ろ/ro"),
    row("わ/wa", null, "を/wo", null, "ん/n"),
)

private val DAKUON: List<List<KanaCell?>> = listOf(
    row("が/ga", "ぎ/gi", "ぐ/gu", "げ/ge", "ご/go"),
    row("ざ/za", "じ/ji", "ず/zu", "ぜ/ze", "ぞ/zo"),
    row("だ/da", "ぢ/ji", "づ/zu", "で/de", "ど/do"),
    row("ば/ba", "び/bi", "ぶ/bu", "べ/be", "ぼ/bo"),
    row("ぱ/pa", "ぴ/pi", "ぷ/pu", "ぺ/pe", "ぽ/po"),
)

/**
 * Rows have only three cells; `KanaGrid` fills the remaining two slots with spacers.
 */
private val YOON: List<List<KanaCell?>> = listOf(
    row("きゃ/kya", "きゅ/kyu", "きょ/kyo"),
    row("しゃ/sha", "しゅ/shu", "しょ/sho"),
    row("ちゃ/cha", "ちゅ/chu", "ちょ/cho"),
    row("にゃ/nya", "にゅ/nyu", "にょ/nyo"),
    row("ひゃ/hya", "ひゅ/hyu", "ひょ/hyo"),
    row("みゃ/mya", "みゅ/myu", "みょ/myo"),
    row("りゃ/rya", "りゅ/ryu", "りょ/ryo"),
    row("ぎゃ/gya", "ぎゅ/gyu", "ぎょ/gyo"),
    row("じゃ/ja", "じゅ/ju", "じょ/jo"),
    row("びゃ/bya", "びゅ/byu", "びょ/byo"),
    row("ぴゃ/pya", "ぴゅ/pyu", "ぴょ/pyo"),
)

/** hiragana → katakana (U+3040..U+309F shifted by 0x60) */
private fun toKatakana(hira: String): String = buildString {
    // Characters from U+3040 to U+309F are shifted, e.g. あ U+3042 becomes ア U+30A2; any other
    // character, such as Latin text, is copied unchanged.
    for (c in hira) append(if (c >= '\u3040' && c < '\u30a0') c + 0x60 else c)
}

@Composable
fun KanaScreen(vm: AppViewModel) {
    // 0 = hiragana, 1 = katakana
    var script by remember { mutableIntStateOf(0) }
    // All three tables are emitted into this one column, so the whole page scrolls as a single
    // unit.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
    ) {
        Spacer(Modifier.height(16.dp))
        Text("Bảng chữ Kana", fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = script == 0, onClick = { script = 0 }, label = { Text("Hiragana") })
            FilterChip(selected = script == 1, onClick = { script = 1 }, label = { Text("Katakana") })
        }
        Spacer(Modifier.height(14.dp))

        KanaGrid("Thanh âm (清音)", SEION, script)
        KanaGrid("Trục âm · Bán trục âm (濁音・半濁音)", DAKUON, script)
        KanaGrid("Nặc âm (拗音)", YOON, script)

        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun KanaGrid(title: String, rows: List<List<KanaCell?>>, script: Int) {
    Text(
        title,
        fontSize = 14.sp,
        color = Vermillion,
        fontWeight = FontWeight.SemiBold,
    )
    Spacer(Modifier.height(6.dp))
    // Each inner list becomes one row; its cells and spacers share the width through equal
    // weights.
    rows.forEach { rowCells ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            rowCells.forEach { cell ->
                if (cell == null) {
                    // An empty slot still takes one weighted share, so the cells after it stay in
                    // their vowel column.
                    Spacer(Modifier.weight(1f))
                } else {
                    // Any script value other than 1 shows the hiragana as stored.
                    val kana = if (script == 1) toKatakana(cell.kana) else cell.kana
                    // The tap speaks the string being displayed, so in katakana mode the katakana
                    // form is passed to `JaTts.speak`.
                    Card(
                        modifier = Modifier.weight(1f).clickable { JaTts.speak(kana) },
                        shape = RoundedCornerShape(8.dp),
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(kana, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                            // Romaji is shown unchanged in both modes, because only the kana field
                            // is converted.
                            Text(cell.romaji, fontSize = 9.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
            // pad ragged rows (yoon has only 3 cells)
            if (rowCells.size < 5) repeat(5 - rowCells.size) { Spacer(Modifier.weight(1f)) }
        }
    }
    Spacer(Modifier.height(14.dp))
}
