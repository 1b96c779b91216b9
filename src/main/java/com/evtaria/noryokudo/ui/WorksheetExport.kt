package com.evtaria.noryokudo.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.KanjiDTO

/** Exports the worksheet for the current level as a PDF; failures are ignored. */
private suspend fun exportWorksheet(
    exporting: MutableState<Boolean>,
    context: Context,
    list: List<KanjiDTO>,
    vm: AppViewModel,
) {
    exporting.value = true
    // runCatching swallows any failure silently, so the flag below is always reset.
    runCatching { exportPdf(context, list, vm.level) }
    exporting.value = false
}
