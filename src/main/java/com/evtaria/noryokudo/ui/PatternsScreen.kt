package com.evtaria.noryokudo.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.SentencePatternDTO
import com.evtaria.noryokudo.core.VipGate
import com.evtaria.noryokudo.core.vipActive
import com.evtaria.noryokudo.ui.theme.Paper
import com.evtaria.noryokudo.ui.theme.Vermillion

/// Mẫu câu (文型) lọc theo level: khóa VIP theo level, tải danh sách theo level rồi hiện từng mẫu trong LazyColumn.
@Composable
fun PatternsScreen(vm: AppViewModel, onLockedLevel: () -> Unit = {}) {
    val user by vm.user.collectAsState()
    var patterns by remember { mutableStateOf<List<SentencePatternDTO>>(emptyList()) }
    // Starts true so the first frame shows the spinner rather than the empty-list message.
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    val level = vm.level
    val locked = VipGate.isLevelLocked(level, user?.vipActive == true)

    // Keyed only on the level, so the load restarts when the level changes but not when the VIP
    // status alone changes.
    LaunchedEffect(vm.level) {
        // Locked levels never call the API. The locked card returns before the loading state is
        // read.
        if (locked) return@LaunchedEffect
        loading = true; error = null
        try { patterns = NoryokudoApi.sentencePatterns(vm.level) }
        catch (e: Throwable) { error = "Không tải được — kiểm tra kết nối" }
        loading = false
    }

    if (locked) {
        LockedCard("Mẫu câu", vm.level, onLockedLevel)
        return
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(16.dp))
        Text("Mẫu câu · ${vm.level}", fontWeight = FontWeight.Bold, fontSize = 19.sp)
        Spacer(Modifier.height(12.dp))

        // Branch order matters. The spinner wins over an error, and an error wins over the empty
        // message, so an old list never shows beside a failure.
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Vermillion)
            }
            // The null check does not smart-cast a delegated state var, so the value is read again
            // with !!.
            error != null -> Text(error!!, color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp, modifier = Modifier.padding(top = 16.dp))
            patterns.isEmpty() -> Text("Chưa có mẫu câu ${vm.level}",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp,
                modifier = Modifier.padding(top = 16.dp))
            else -> LazyColumn(
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Pattern ids must be unique within a level, because LazyColumn rejects duplicate
                // keys.
                items(patterns, key = { it.id }) { p ->
                    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Paper)) {
                        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(p.structure, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.weight(1f))
                                Text(p.level, color = Vermillion, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                            }
                            Text(p.meaning, fontSize = 13.sp)
                            // Blank examples are dropped instead of leaving an empty line.
                            p.example?.takeIf { it.isNotBlank() }?.let {
                                Text(it, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                            }
                            p.note?.let { note ->
                                val wrong = p.conjWrong
                                if (wrong != null) {
                                    val ann = androidx.compose.ui.text.buildAnnotatedString {
                                        append(note)
                                        // Only the first match of the wrong form is highlighted.
                                        // For the note "abcd" with the wrong form "bc", i is 1 and
                                        // the span covers 1 until 3. If there is no match, the
                                        // note shows unstyled.
                                        val i = note.indexOf(wrong)
                                        if (i >= 0) {
                                            addStyle(androidx.compose.ui.text.SpanStyle(
                                                color = Vermillion, fontWeight = FontWeight.Bold), i, i + wrong.length)
                                        }
                                    }
                                    // The highlighted note keeps the default text colour, while a
                                    // note without a wrong form is muted.
                                    Text(ann, fontSize = 11.sp)
                                } else {
                                    Text(note, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
