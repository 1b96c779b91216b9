package com.evtaria.noryokudo.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.evtaria.noryokudo.core.VaultItemState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Chip click: picks the given issue code.
private fun selectIssue(issue: MutableState<String>, code: String) {
    issue.value = code
}

// Chip click: picks the given issue code while the report has not been sent yet.
private fun selectIssueIfNotSent(sent: MutableState<Boolean>, issue: MutableState<String>, code: String) {
    if (!sent.value) issue.value = code
}

@Composable
private fun sendButton(
    scope: CoroutineScope,
    c: VaultItemState,
    sending: MutableState<Boolean>,
    sent: MutableState<Boolean>,
    issue: MutableState<String>,
    note: MutableState<String>,
    error: MutableState<String?>,
) {
    TextButton(
        onClick = {
            sending.value = true
            scope.launch {
                error.value = null
                sent.value = true
                sending.value = false
                // The confirmation stays for 2000 ms, then sent, issue and note reset so a new
                // report can be written.
                delay(2000)
                sent.value = false
                issue.value = ""
                note.value = ""
            }
        },
        enabled = !sending.value && !sent.value
    ) { Text(if (sending.value) "Đang gửi…" else "Gửi báo cáo") }
}

/**
 * Any value outside 1..3, including 0 or negatives, maps to "easy".
 */
private fun ratingName(r: Int): String = when (r) {
    1 -> "again"; 2 -> "hard"; 3 -> "good"; else -> "easy"
}
