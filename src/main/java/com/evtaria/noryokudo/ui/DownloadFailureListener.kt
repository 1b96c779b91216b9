package com.evtaria.noryokudo.ui

import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class DownloadFailureListener(
    private val c: CancellableContinuation<Boolean>
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        // Failure becomes false, so callers see "not ready" and e is dropped.
        c.resume(false)
    }
}
