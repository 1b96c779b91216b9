package com.evtaria.noryokudo.ui

import com.google.android.gms.tasks.OnSuccessListener

internal class SuccessListenerAdapter(
    private val function: Function1<Any?, Unit>
) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) {
        // Passes the task result through unchanged, including null, to function.
        function.invoke(result)
    }
}
