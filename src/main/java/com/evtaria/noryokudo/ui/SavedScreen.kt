/*
 * Shows the items kept in SavedStore, lets the user narrow them by kind with chips, remove
 * entries, and edit a personal note for each one in a dialog. SavedScreen collects
 * SavedStore.items as state, so changes made through SavedStore.remove or setNote come back as a
 * new list and recompose the screen. The filter, the id being edited and the note draft live in
 * remembered state local to the screen, with an empty filter string meaning all kinds. SavedRow
 * draws one entry and reports taps through callbacks, and SavedScreen makes the store writes.
 */
package com.evtaria.noryokudo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.SavedItemDTO
import com.evtaria.noryokudo.core.SavedStore
import com.evtaria.noryokudo.ui.theme.NKRadius
import com.evtaria.noryokudo.ui.theme.Vermillion

@Composable
fun SavedScreen(vm: AppViewModel) {
    // Collected as Compose state, so the screen recomposes whenever the store emits a new list.
    val savedItems by SavedStore.items.collectAsState()
    // An empty string stands for all kinds. The chips set it only to an empty string or to an
    // entry of SavedStore.KINDS, and an item matches only when its kind is exactly equal.
    var kindFilter by remember { mutableStateOf("") }
    // Id of the item whose note dialog is open; null means no dialog is shown.
    var editingId by remember { mutableStateOf<String?>(null) }
    // The draft is kept apart from the item, so cancelling the dialog writes nothing back to the
    // store.
    var noteDraft by remember { mutableStateOf("") }
    // Recomputed on every recomposition and keeps store order. For example, with kinds x, y, x and
    // the filter set to x, the first and third items remain.
    val filtered = if (kindFilter.isEmpty()) savedItems else savedItems.filter { it.kind == kindFilter }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp)
    ) {
        Spacer(modifier = Modifier.height(16.dp))
        Text("Đã lưu", fontSize = 19.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(12.dp))

        // The chips are hidden only when nothing is saved. They stay visible when the chosen kind
        // matches nothing, so the user can switch back from the empty state below.
        if (savedItems.isNotEmpty()) {
            LazyRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // This chip is selected exactly when the filter is empty.
                item {
                    FilterChip(
                        selected = kindFilter.isEmpty(),
                        onClick = { kindFilter = "" },
                        label = { Text("Tất cả") }
                    )
                }
                // Tapping an already selected kind chip sets the same value again, so it does not
                // clear the filter.
                items(SavedStore.KINDS) { kind ->
                    FilterChip(
                        selected = kindFilter == kind,
                        onClick = { kindFilter = kind },
                        label = { Text(SavedStore.kindTitle(kind)) }
                    )
                }
            }
            Spacer(modifier = Modifier.height(10.dp))
        }

        // The same empty message appears whether nothing is saved or only the chosen kind has no
        // items.
        if (filtered.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Icon badge: a 56dp square filled with Vermillion at 12% alpha.
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .background(
                                color = Vermillion.copy(alpha = 0.12f),
                                shape = RoundedCornerShape(NKRadius.card)
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = NkIcons.saved,
                            contentDescription = null,
                            modifier = Modifier.size(28.dp),
                            tint = Vermillion
                        )
                    }
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        "Chưa lưu mục nào",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        "Chạm biểu tượng đánh dấu trong Tra cứu hoặc Thẻ để lưu từ vựng, kanji, ngữ pháp hay gặp vào sổ tay ôn tập.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.5.sp,
                        lineHeight = 19.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        } else {
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(bottom = 24.dp)
            ) {
                // Keying rows by id keeps each row's identity across removals and filter changes.
                // Ids must be unique, because LazyColumn rejects duplicate keys.
                items(filtered, key = { it.id }) { item ->
                    SavedRow(
                        item = item,
                        onPlay = {},
                        onNote = {
                            editingId = item.id
                            noteDraft = item.note ?: ""
                        },
                        onRemove = { SavedStore.remove(item.id) }
                    )
                }
            }
        }
    }

    // Placed outside the Column so the dialog overlays the screen, and it is composed only while
    // an id is being edited.
    if (editingId != null) {
        // Confirm passes the draft and the remembered id to setNote, then closes. The dismiss
        // button and the outside-tap request both close without writing. The id is non-null here
        // because the button exists only while this block is composed.
        AlertDialog(
            onDismissRequest = { editingId = null },
            confirmButton = {
                TextButton(onClick = {
                    SavedStore.setNote(editingId!!, noteDraft)
                    editingId = null
                }) { Text("Lưu") }
            },
            dismissButton = {
                TextButton(onClick = { editingId = null }) { Text("Huỷ") }
            },
            title = { Text("Ghi chú riêng") },
            text = {
                OutlinedTextField(
                    value = noteDraft,
                    onValueChange = { noteDraft = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Ví dụ: hay gặp trong đề, nhớ nghĩa sắc thái...") }
                )
            }
        )
    }
}

/**
 * One saved entry as a card. The whole row is clickable for onPlay, and the two trailing icons
 * have their own click targets for onNote and onRemove.
 */
@Composable
private fun SavedRow(
    item: SavedItemDTO,
    onPlay: () -> Unit,
    onNote: () -> Unit,
    onRemove: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(NKRadius.card)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onPlay)
                .padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A weight of 1f gives the text column the width left over, so the icons are never
            // squeezed by long text.
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(item.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    // A Spacer with 4dp padding on each side leaves an 8dp gap between the title
                    // and the kind label.
                    Spacer(modifier = Modifier.padding(4.dp))
                    Text(
                        SavedStore.kindTitle(item.kind),
                        color = Vermillion,
                        fontSize = 11.sp
                    )
                }
                // The subtitle line is skipped when empty, so rows without one collapse to fewer
                // lines.
                if (item.subtitle.isNotEmpty()) {
                    Text(item.subtitle, color = Vermillion, fontSize = 12.sp)
                }
                if (item.meaning.isNotEmpty()) {
                    Text(item.meaning, fontSize = 13.sp)
                }
                // Both a null note and an empty note hide the note line.
                item.note?.let { note ->
                    if (note.isNotEmpty()) {
                        Text(
                            "📝 $note",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                    }
                }
            }
            // Because clickable comes before padding and size, the touch target covers the padded
            // area: 18dp plus 12dp on each side gives 42dp, while the icon is drawn at 18dp.
            Icon(
                imageVector = NkIcons.edit,
                contentDescription = "Sửa ghi chú",
                modifier = Modifier
                    .clickable(onClick = onNote)
                    .padding(12.dp)
                    .size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Same 42dp touch target as the edit icon. Tapping calls onRemove straight away, with
            // no confirmation step in this code.
            Icon(
                imageVector = NkIcons.close,
                contentDescription = "Bỏ lưu",
                modifier = Modifier
                    .clickable(onClick = onRemove)
                    .padding(12.dp)
                    .size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
