package com.evtaria.noryokudo.ui

import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

internal class RecognizeFailureListener(
    private val c: CancellableContinuation<List<String>>
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        // The awaiting coroutine rethrows e; resuming this continuation a second time throws.
        c.resumeWithException(e)
    }
}
