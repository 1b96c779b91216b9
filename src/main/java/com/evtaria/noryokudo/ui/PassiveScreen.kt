/*
 * Runs a passive study screen that loads vocabulary cards for the view model's level, reads each
 * card aloud with TTS, highlights the span being spoken, shows an illustration, and lets the user
 * rate or skip cards. The local loadDeck fills the shared deck state through a chain of sources,
 * and stepNext and rateCard move idx through it. Effects keyed on the current card start the
 * speech and image lookups. A second effect keyed on auto, tick and deck size drives auto-advance.
 * A settings card below reads and writes the PassiveStore flags that also govern background
 * notification cards.
 */
package com.evtaria.noryokudo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.PassiveLogic
import com.evtaria.noryokudo.core.PassiveStore
import com.evtaria.noryokudo.core.PassiveVocabDTO
import com.evtaria.noryokudo.core.StreakStore
import com.evtaria.noryokudo.core.SyncStore
import com.evtaria.noryokudo.core.Vault
import com.evtaria.noryokudo.core.VipGate
import com.evtaria.noryokudo.core.VocabDTO
import com.evtaria.noryokudo.core.vipActive
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Sage
import com.evtaria.noryokudo.ui.theme.Vermillion
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Tô sáng đoạn TTS đang đọc; spokenOffset là vị trí của text trong câu đang được đọc. */
@Composable
private fun karaokeText(text: String, spokenOffset: Int): AnnotatedString {
    // Reads the sentence JaTts is speaking and its spoken range at composition time, so the
    // highlight follows JaTts while it speaks and the text is rebuilt on each recomposition.
    val spoken = JaTts.speakingText
    val range = JaTts.spokenRange
    return buildAnnotatedString {
        append(text)
        // The highlight applies only when the spoken sentence contains this exact text at
        // spokenOffset, so a segment that belongs to another sentence in the sequence stays
        // unstyled. For example, the example sentence at offset 0 is styled only while the example
        // itself is being spoken.
        if (spoken != null && range != null && spoken.startsWith(text, spokenOffset)) {
            // The range is inclusive, hence the +1 on its end. Clamping makes a range outside this
            // segment collapse to nothing: with offset 4 and range 0..2, start is 0 and end is 0,
            // so no style is added.
            val start = (range.first - spokenOffset).coerceIn(0, text.length)
            val end = (range.last + 1 - spokenOffset).coerceIn(0, text.length)
            // Worked example: for 食べる with reading たべる, the spoken text is 食べる。たべる and the reading
            // sits at offset 4. A range of 5..6 gives start 1 and end 3, so べる is highlighted in
            // the reading.
            if (start < end) {
                addStyle(SpanStyle(color = Vermillion, background = Vermillion.copy(alpha = 0.22f)), start, end)
            }
        }
    }
}

/** Học thụ động: đọc thẻ kèm karaoke highlight, ảnh minh hoạ, tự chuyển thẻ sau 8s. */
@Composable
fun PassiveScreen(vm: AppViewModel, onNeedPro: () -> Unit = {}) {
    val user by vm.user.collectAsState()
    val scope = rememberCoroutineScope()
    var deck by remember { mutableStateOf<List<PassiveVocabDTO>>(emptyList()) }
    var idx by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var auto by remember { mutableStateOf(false) }
    var tick by remember { mutableIntStateOf(0) }   // tăng mỗi lần chuyển thẻ để khởi động lại auto-advance
    val imageCache = remember { mutableStateMapOf<String, String>() }   // term → imgUrl
    // term → (itemType, itemKey) để Vault.review(itemType, itemKey,...) đúng.
    val vaultKeys = remember { mutableMapOf<String, Pair<String, String>>() }
    // Recomputed on every recomposition from the current level and the user's VIP flag, so
    // unlocking or changing the level re-keys the load effect below.
    val vipLocked = VipGate.isLevelLocked(vm.level, user?.vipActive == true)

    // Null when the deck is empty or idx is out of range. rateCard and the card effect both read
    // this snapshot.
    val card = deck.getOrNull(idx)

    suspend fun loadDeck() {
        // The spinner shows only when there are no cards yet. A retry or reload with cards already
        // present keeps them on screen while fetching.
        loading = deck.isEmpty(); error = null
        val result = withContext(Dispatchers.IO) {
            // 1. Search với level hiện tại + has_image filter.
            val items: List<VocabDTO> = runCatching {
                // A failed search becomes an empty list, which sends control to the next fallback
                // instead of throwing.
                NoryokudoApi.searchVocab(level = vm.level, limit = 60)
            }.getOrDefault(emptyList())
            // A missing id becomes 0 and a missing level falls back to vm.level. Empty example
            // strings become null, so they are neither spoken nor shown.
            val deck = items.map { v -> PassiveVocabDTO(
                id = v.id ?: 0, expression = v.expression, reading = v.reading, hanViet = v.hanViet, meaningVi = v.meaning, level = v.level ?: vm.level,
                imageUrl = PassiveLogic.pickImage(v.imageUrls), exampleJa = v.exJa.takeIf { it.isNotEmpty() }, exampleVi = v.exVi.takeIf { it.isNotEmpty() }, mnemonicVi = v.mnemonicVi
            ) }
            if (deck.isNotEmpty()) {
                // Card có ảnh lên trước, card chưa có ảnh xuống cuối; mỗi nhóm được xáo trộn.
                val withImg = deck.filter { !it.imageUrl.isNullOrEmpty() }.shuffled()
                val withoutImg = deck.filter { it.imageUrl.isNullOrEmpty() }.shuffled()
                // Returning here skips both fallbacks whenever the level search produced any card,
                // with or without images.
                return@withContext withImg + withoutImg
            }
            // 2. Fallback: passive/next 1 card.
            val one = runCatching { NoryokudoApi.passiveNext(vm.level) }.getOrNull()
            if (one != null) return@withContext listOf(one)
            // 3. Fallback cuối: Vault due, nếu rỗng thì 40 mục đầu của Vault all.
            runCatching {
                val allDue = Vault.due(limit = 40)
                // Due items come first. Only when none are due do the first 40 items of the whole
                // Vault stand in.
                val vaultList = if (allDue.isNotEmpty()) allDue else Vault.all().take(40)
                vaultList.map { vitem ->
                    // Lưu key cho Vault.review(itemType, itemKey).
                    vaultKeys[vitem.termDisplay] = vitem.itemType to vitem.itemKey
                    PassiveVocabDTO(
                        id = vitem.itemKey.toIntOrNull() ?: 0, expression = vitem.termDisplay, reading = vitem.reading ?: "",
                        hanViet = vitem.hanViet, meaningVi = vitem.meaningVi ?: "", level = vitem.level.ifEmpty { vm.level }
                    )
                }
            }.getOrDefault(emptyList())
        }
        // An empty result leaves any existing deck and idx untouched. The error text appears only
        // when there is nothing at all to show.
        if (result.isNotEmpty()) { deck = result; idx = 0; error = null }
        else if (deck.isEmpty()) error = "Không tải được — kiểm tra kết nối"
        loading = false
    }

    fun stepNext() {
        // With no cards, advancing turns into a reload request instead of a modulo by zero.
        if (deck.isEmpty()) { scope.launch { loadDeck() }; return }
        // Wraps around: with 5 cards, idx 4 becomes 0. tick is bumped even when idx does not
        // change, as with a one-card deck, so the auto-advance effect still restarts.
        idx = (idx + 1) % deck.size
        tick++
    }

    fun rateCard(rating: Int) {
        if (card == null) return
        // Falls back to a vocab key built from the id when it is positive, otherwise from the
        // expression. For example, id 42 gives ("vocab", "v-42"), and id 0 with 猫 gives ("vocab",
        // "猫").
        val (itemType, itemKey) = vaultKeys[card.expression] ?: ("vocab" to (if (card.id > 0) "v-${card.id}" else card.expression))
        // Runs on the IO dispatcher in the screen's scope. A Vault.review failure is swallowed,
        // and only rating 1 maps to "again"; any other rating, such as 3, is sent as "good".
        scope.launch(Dispatchers.IO) {
            runCatching { Vault.review(itemType, itemKey, card.expression, card.level, rating) }
            // Đẩy vào sync queue và ghi nhận streak, kể cả khi review thất bại.
            SyncStore.enqueue("$itemType:$itemKey", if (rating == 1) "again" else "good")
            StreakStore.recordReview()
        }
        // Advances at once without waiting for the background write, so the UI never blocks on the
        // Vault.
        stepNext()
    }

    // Tải lại deck khi level đổi hoặc khi level vừa mở khoá (bỏ qua khi level bị khoá).
    LaunchedEffect(vm.level, vipLocked) {
        // Clearing the deck first makes loadDeck show the spinner and drops cards from the
        // previous level before the new ones arrive.
        if (!vipLocked) { deck = emptyList(); idx = 0; loadDeck() }
    }
    // Dọn dẹp khi rời composition
    DisposableEffect(Unit) { onDispose { JaTts.stop() } }

    // Khi card đổi: speak karaoke + resolve image cho card hiện tại + 2 card kế (prefetch)
    LaunchedEffect(card?.expression, idx) {
        // The effect restarts when the expression or idx changes, which cancels any image lookup
        // still in flight for the previous card.
        val c = card ?: return@LaunchedEffect
        // The "。" separator is why the reading is highlighted with offset expression.length + 1.
        // When the reading is empty, only the expression is spoken.
        val full = if (c.reading.isNotEmpty()) "${c.expression}。${c.reading}" else c.expression
        val sentences = buildList {
            add(full)
            c.exampleJa?.takeIf { it.isNotEmpty() }?.let { add(it) }
        }
        // Đọc lần lượt từng câu; karaokeText tô sáng đoạn đang đọc
        JaTts.speakSequence(sentences)
        // Image cho card hiện tại
        val picked = c.imageUrl?.let { PassiveLogic.pickImage(listOf(it)) }
        if (picked != null) {
            imageCache[c.expression] = picked
        } else if (imageCache[c.expression] == null) {
            val img = withContext(Dispatchers.IO) {
                passiveImage(c)
            }
            if (img != null) imageCache[c.expression] = img
        }
        // Prefetch ảnh cho 2 card kế tiếp
        for (offset in 1..2) {
            // Stops at the end of the deck without wrapping, so the last two cards prefetch fewer
            // than two neighbours.
            val n = deck.getOrNull(idx + offset) ?: break
            if (n.imageUrl?.let { PassiveLogic.pickImage(listOf(it)) } == null && imageCache[n.expression] == null) {
                val pre = withContext(Dispatchers.IO) { passiveImage(n) }
                if (pre != null) imageCache[n.expression] = pre
            }
        }
    }
    // Auto advance 8s khi bật auto
    LaunchedEffect(auto, tick, deck.size) {
        // Changing auto, tick or deck size cancels the pending delay. Turning auto off, or any
        // manual step, therefore resets the 8-second countdown.
        if (auto && deck.isNotEmpty()) {
            delay(8000)
            // Chờ TTS xong (tối đa thêm 10s) rồi mới chuyển để không cắt ngang khi card dài
            val deadline = System.currentTimeMillis() + 10_000
            while (JaTts.isSpeaking && System.currentTimeMillis() < deadline) {
                delay(200)
            }
            stepNext()
        }
    }

    // The effects above are still registered while the level is locked, but the load effect does
    // nothing in that state, so no deck is fetched.
    if (vipLocked) {
        LockedCard("Học thụ động", vm.level, onNeedPro)
        return
    }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(16.dp))
        // The whole header row toggles auto, not only the switch.
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable { auto = !auto }.padding(vertical = 4.dp)) {
            Text("Học thụ động · ${vm.level}", fontSize = 19.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Text("Tự chuyển", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(6.dp))
            Switch(checked = auto, onCheckedChange = { auto = it })
        }

        if (loading) {
            Box(modifier = Modifier.fillMaxWidth().height(260.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Vermillion)
            }
        } else if (error != null) {
            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(error!!, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                Spacer(Modifier.height(10.dp))
                Button(onClick = { scope.launch { loadDeck() } }) { Text("Thử lại") }
            }
        } else if (card == null) {
            Text("Chưa có thẻ", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        } else {
            // Ảnh: ưu tiên URL có sẵn của thẻ, nếu không thì lấy từ imageCache.
            val imgUrl = card.imageUrl?.let { PassiveLogic.pickImage(listOf(it)) } ?: imageCache[card.expression]
            val imgFullUrl = imgUrl?.let { NoryokudoApi.imageUrl(it) }

            // Tapping the card replays only the expression, not the reading or the example.
            Card(onClick = { JaTts.speak(card.expression) }, shape = RoundedCornerShape(NKRadius.card), modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.fillMaxWidth().padding(22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("JLPT ${card.level}", color = Vermillion, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.weight(1f))
                        // Shows a 1-based position, so idx 0 of 12 reads 1/12.
                        Text("${idx + 1}/${deck.size}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                    // The same includeImage flag toggled in the settings card below also hides
                    // images here. One painter serves as the placeholder, error and fallback
                    // image.
                    if (PassiveStore.includeImage.value && imgFullUrl != null) {
                        val painter = nkImagePainter()
                        Spacer(Modifier.height(12.dp))
                        AsyncImage(model = imgFullUrl, contentDescription = card.expression, modifier = Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(NKRadius.control)), placeholder = painter, error = painter, fallback = painter, contentScale = ContentScale.Fit)
                    }
                    Spacer(Modifier.height(12.dp))
                    // The reading line is hidden when it equals the expression, as with kana-only
                    // words, although it is still spoken after the separator.
                    if (card.reading.isNotEmpty() && card.reading != card.expression) {
                        // Reading được đọc sau "expression。" nên lệch expression.length + 1
                        Text(karaokeText(card.reading, card.expression.length + 1), color = Vermillion, fontSize = 16.sp)
                        Spacer(Modifier.height(2.dp))
                    }
                    Text(karaokeText(card.expression, 0), fontSize = 34.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    if (PassiveStore.includeHanViet.value) {
                        card.hanViet?.takeIf { it.isNotEmpty() }?.let { hanViet ->
                            Spacer(Modifier.height(4.dp))
                            Text("Hán-Việt: $hanViet", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(card.meaningVi, fontSize = 16.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
                    card.exampleJa?.takeIf { it.isNotEmpty() }?.let { exampleJa ->
                        Spacer(Modifier.height(10.dp))
                        // Offset 0 works because the example is queued as its own sentence in the
                        // speech sequence, not appended to the expression.
                        Text(karaokeText(exampleJa, 0), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, textAlign = TextAlign.Center)
                        card.exampleVi?.takeIf { it.isNotEmpty() }?.let { exampleVi ->
                            Text(exampleVi, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, textAlign = TextAlign.Center)
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(NkIcons.speak, contentDescription = null, modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.width(4.dp))
                        Text("Chạm thẻ để nghe lại", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // "Lại" (1) và "Nhớ" (3) ghi kết quả vào Vault rồi chuyển thẻ; "Tiếp" chỉ chuyển thẻ.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Rating 1 is synced as "again" and rating 3 as "good". Both also advance, while
                // the third button only advances and writes nothing to the Vault.
                FilledTonalButton(onClick = { rateCard(1) }, modifier = Modifier.weight(1f).heightIn(min = 48.dp), shape = RoundedCornerShape(NKRadius.control), colors = ButtonDefaults.filledTonalButtonColors(containerColor = Vermillion.copy(alpha = 0.14f), contentColor = Vermillion)) { Text("Lại") }
                FilledTonalButton(onClick = { rateCard(3) }, modifier = Modifier.weight(1f).heightIn(min = 48.dp), shape = RoundedCornerShape(NKRadius.control), colors = ButtonDefaults.filledTonalButtonColors(containerColor = Sage.copy(alpha = 0.16f), contentColor = Sage)) { Text("Nhớ") }
                Button(onClick = { stepNext() }, modifier = Modifier.weight(1.25f).heightIn(min = 48.dp), shape = RoundedCornerShape(NKRadius.control), colors = ButtonDefaults.buttonColors(containerColor = Vermillion)) { Text("Tiếp") }
            }
        }
        Spacer(Modifier.height(16.dp))
        // Settings card for background (notification) flashcards
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp)) {
                // Tapping anywhere on the row flips the enabled flag, just as the switch does.
                Row(Modifier.fillMaxWidth()
                    .clickable { PassiveStore.setEnabled(!PassiveStore.enabled.value) }
                    .padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Thẻ nổi nền", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                        Text("Thẻ đến dưới dạng thông báo — chấm Nhớ/Quên ngay màn khoá",
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    }
                    Switch(checked = PassiveStore.enabled.value,
                        onCheckedChange = { PassiveStore.setEnabled(it) })
                }
                // Interval, image, Hán-Việt, sound and schedule rows render only while background
                // cards are enabled.
                if (PassiveStore.enabled.value) {
                    Spacer(Modifier.height(8.dp))
                    Text("Nhịp gửi", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top) {
                        // Values are in seconds: 900, 1800 and 3600 match the labels. A stored
                        // interval that is none of these leaves no chip selected.
                        listOf(900 to "15 phút", 1800 to "30 phút", 3_600 to "1 giờ").forEach { (sec, label) ->
                            FilterChip(selected = PassiveStore.intervalSeconds.intValue == sec,
                                onClick = { PassiveStore.setIntervalSeconds(sec) },
                                label = { Text(label, fontSize = 12.sp) })
                        }
                    }
                    Row(Modifier.fillMaxWidth().clickable { PassiveStore.setIncludeImage(!PassiveStore.includeImage.value) },
                        verticalAlignment = Alignment.CenterVertically) {
                        Text("Hiện hình ảnh", Modifier.weight(1f), fontSize = 13.sp)
                        Switch(checked = PassiveStore.includeImage.value,
                            onCheckedChange = { PassiveStore.setIncludeImage(it) })
                    }
                    Row(Modifier.fillMaxWidth().clickable { PassiveStore.setIncludeHanViet(!PassiveStore.includeHanViet.value) },
                        verticalAlignment = Alignment.CenterVertically) {
                        Text("Hiện Hán Việt", Modifier.weight(1f), fontSize = 13.sp)
                        Switch(checked = PassiveStore.includeHanViet.value,
                            onCheckedChange = { PassiveStore.setIncludeHanViet(it) })
                    }
                    Row(Modifier.fillMaxWidth().clickable { PassiveStore.setSoundEnabled(!PassiveStore.soundEnabled.value) },
                        verticalAlignment = Alignment.CenterVertically) {
                        Text("Âm thanh", Modifier.weight(1f), fontSize = 13.sp)
                        Switch(checked = PassiveStore.soundEnabled.value,
                            onCheckedChange = { PassiveStore.setSoundEnabled(it) })
                    }
                    // Shows the active hour window and today's count against the daily cap, all
                    // read live from PassiveStore, so the line updates as those values change.
                    Text(
                        "Khung giờ ${PassiveStore.startHour.intValue}h–${PassiveStore.endHour.intValue}h" +
                            " · hôm nay ${PassiveStore.shownToday.intValue}/${PassiveStore.dailyCap.intValue} thẻ",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp
                    )
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Looks up an image for the passive deck: find the word in the KB, then pick an
 * image from it. Returns null on any failure.
 */
internal suspend fun passiveImage(dto: PassiveVocabDTO): String? = runCatching {
    // Null also results when none of the first five hits matches by expression or reading.
    // Only the first five hits are checked, and the first whose expression or reading matches
    // wins, even if a different word shares the reading.
    NoryokudoApi.searchVocab(dto.expression, limit = 5)
        .firstOrNull { it.expression == dto.expression || it.reading == dto.reading }
        ?.let { PassiveLogic.pickImage(it.imageUrls) }
}.getOrNull()
