package com.evtaria.noryokudo.ui

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class DownloadCheckCallback(
    private val c: CancellableContinuation<Boolean>
) : Function1<Boolean, Unit> {
    override fun invoke(ready: Boolean) {
        // Must run at most once; a later resume throws IllegalStateException.
        c.resume(ready)
    }
}
