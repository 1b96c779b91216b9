/*
 * Reads the report form's fields, sends them through Vault.reportCard, and writes the result back
 * into Compose state: sent on success, an error message on failure.
 */
package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableState
import com.evtaria.noryokudo.core.Vault
import com.evtaria.noryokudo.core.VaultItemState
import kotlinx.serialization.json.JsonObject

/** Sends a content report for [item] and reflects the outcome in the review screen's state. */
internal suspend fun submitReport(
    item: VaultItemState,
    issue: MutableState<String>,
    note: MutableState<String>,
    sent: MutableState<Boolean>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    val wrongText = issue.value
    // A blank or whitespace-only note is sent as null.
    val noteText = note.value.trim().ifEmpty { null }
    val result: Result<JsonObject> = runCatching {
        Vault.reportCard(item, wrongText, noteText)
    }
    result
        .onSuccess { sent.value = true }
        .onFailure {
            // Messages are cut to 140 characters; a fixed fallback is used when the exception has
            // none.
            error.value = it.message?.take(140) ?: "Không gửi được — kiểm tra mạng rồi thử lại."
        }
    // Runs after either outcome, so sending is always cleared.
    sending.value = false
}
