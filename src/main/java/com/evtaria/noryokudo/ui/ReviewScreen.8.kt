package com.evtaria.noryokudo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evtaria.noryokudo.core.VaultItemState
import com.evtaria.noryokudo.ui.theme.Sage
import com.evtaria.noryokudo.ui.theme.Vermillion

/*
 * Scrollable review body: the term header, the selectable issue rows, the note
 * field and the status messages.
 */
@Composable
private fun reviewContent(
    issues: List<Pair<String, String>>,
    c: VaultItemState,
    sentDelegate: MutableState<Boolean>,
    issueDelegate: MutableState<String>,
    noteDelegate: MutableState<String>,
    errorDelegate: MutableState<String?>,
) {
    // Reading through the delegates makes this body recompose when any state changes. Only issue
    // and note are written here.
    val isSent by sentDelegate
    var issue by issueDelegate
    var note by noteDelegate
    val error by errorDelegate

    val scroll = rememberScrollState()
    Column(Modifier.verticalScroll(scroll)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(c.termDisplay, fontSize = 20.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Serif)
            // The reading and its spacer appear only when the reading is non-null and non-empty.
            c.reading?.takeIf { it.isNotEmpty() }?.let {
                Spacer(Modifier.width(8.dp))
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            // The weighted spacer pushes the level to the row's trailing edge.
            Spacer(Modifier.weight(1f))
            Text(c.level, color = Vermillion, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(10.dp))
        // Each row stores its code, not its label. If issue matches no code, no row shows as
        // selected.
        issues.forEach { (code, label) ->
            Row(
                Modifier.fillMaxWidth()
                    .clickable(enabled = !isSent) { issue = code }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The RadioButton is not disabled, so its own onClick also checks isSent.
                // Otherwise tapping the button after sending would still change the selection,
                // even though the row's clickable is off.
                RadioButton(selected = issue == code, onClick = { if (!isSent) issue = code })
                Text(label, fontSize = 13.sp)
            }
        }

        OutlinedTextField(
            value = note,
            onValueChange = { note = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Ghi chú cho tác giả (nghĩa đúng, ví dụ…)") },
            minLines = 2,
            enabled = !isSent,
        )

        if (isSent) {
            Text(
                "Đã gửi báo cáo — cảm ơn bạn đóng góp!",
                modifier = Modifier.padding(top = 8.dp),
                color = Sage, fontWeight = FontWeight.SemiBold, fontSize = 13.sp,
            )
        }
        // The error shows independently of isSent, so both messages can appear together.
        error?.let {
            Text(it, modifier = Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
    }
}
