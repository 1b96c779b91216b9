package com.evtaria.noryokudo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.evtaria.noryokudo.core.Prefs
import com.evtaria.noryokudo.ui.theme.Edge
import com.evtaria.noryokudo.ui.theme.Ink
import com.evtaria.noryokudo.ui.theme.Paper
import com.evtaria.noryokudo.ui.theme.Vermillion

/**
 * Gợi ý ghi nhớ có thể ẩn.
 *
 * Khi [hidden] bật và người dùng chưa chạm, [content] hiện mờ ([blur]+[alpha]) kèm một ikon
 * hiện nhỏ để người dùng biết có thể chạm lấy. Chạm một lần để xem.
 *
 * [resetKey] đổi thì trạng thái "đã hiện" mất, gợi ý được giấu lại.
 *
 * [revealLabel] vào contentDescription của hộp chạm, mô tả nội dung bên dưới.
 */
@Composable
fun HintReveal(
    hidden: Boolean,
    resetKey: String,
    revealLabel: String,
    content: @Composable () -> Unit,
) {
    // Keyed on resetKey, so a new key starts the hint hidden again, even if it was revealed under
    // the previous key.
    var shown by remember(resetKey) { mutableStateOf(false) }
    // Khi gợi ý bị ẩn lại thì giấu lại phần đã hiện.
    LaunchedEffect(hidden) { if (hidden) shown = false }
    if (hidden && !shown) {
        // Remembered only while this branch is composed, so it is recreated each time the hint is
        // hidden again.
        val source = remember { MutableInteractionSource() }
        // indication = null means a tap on the blurred area shows no ripple. The tap just reveals
        // the content.
        Box(
            modifier = Modifier
                .clickable(interactionSource = source, indication = null) { shown = true }
                .semantics { contentDescription = "$revealLabel — chạm để hiện" },
            contentAlignment = Alignment.Center,
        ) {
            // Only this inner box is blurred and dimmed, so the badge beside it stays sharp. Where
            // blur has no effect, alpha alone dims the content.
            Box(
                modifier = Modifier
                    .blur(6.dp)
                    .alpha(0.5f),
                contentAlignment = Alignment.TopStart,
            ) { content() }
            // Huy hiệu không bị làm mờ, nằm trên phần nội dung đã mờ.
            Box(
                modifier = Modifier
                    .background(Paper.copy(alpha = 0.92f), CircleShape)
                    .border(1.dp, Edge, CircleShape)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // No description here, because the enclosing clickable box already announces
                // revealLabel.
                Icon(NkIcons.show, contentDescription = null, tint = Ink, modifier = Modifier.size(14.dp))
            }
        }
    } else {
        // Once revealed, the content is shown without a wrapper, so further taps do nothing here.
        content()
    }
}

/**
 * Núm chọn nhóm gợi ý ẩn ([Prefs.hintHideMeaning]/[Prefs.hintHideHanViet]/[Prefs.hintHideExample]).
 * Ikon đổi sang dạng ẩn và màu nhấn khi có ít nhất một nhóm đang ẩn.
 */
@Composable
fun RecallHintsMenu() {
    var open by remember { mutableStateOf(false) }
    // Số nhóm gợi ý đang bật ẩn.
    val active = listOf(Prefs.hintHideMeaning.value, Prefs.hintHideHanViet.value, Prefs.hintHideExample.value)
        .count { it }
    Box {
        Icon(
            if (active > 0) NkIcons.hide else NkIcons.show,
            contentDescription = "Gợi ý ghi nhớ",
            modifier = Modifier
                .clickable { open = true }
                .padding(8.dp)
                .size(20.dp),
            tint = if (active > 0) Vermillion else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Toggling an item does not close the menu, so several groups can be changed in one visit.
        // Only dismissal closes it.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            HintToggleItem("Ẩn nghĩa", Prefs.hintHideMeaning.value) { Prefs.setHintHideMeaning(it) }
            HintToggleItem("Ẩn âm Hán Việt", Prefs.hintHideHanViet.value) { Prefs.setHintHideHanViet(it) }
            HintToggleItem("Ẩn ví dụ", Prefs.hintHideExample.value) { Prefs.setHintHideExample(it) }
        }
    }
}

@Composable
private fun HintToggleItem(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row toggles the setting. The checkbox has a null handler, so it only displays the
    // state and a tap is not handled twice.
    DropdownMenuItem(
        text = { Text(label) },
        onClick = { onCheckedChange(!checked) },
        leadingIcon = { Checkbox(checked = checked, onCheckedChange = null) },
    )
}
