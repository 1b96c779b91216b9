package com.evtaria.noryokudo.workers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.evtaria.noryokudo.core.StreakStore
import com.evtaria.noryokudo.core.SyncStore
import com.evtaria.noryokudo.core.Vault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

// Rates a card straight from a notification action without opening the app,
// then dismisses the review notification.
class PassiveRateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ACTION_RATE) return
        // Without a type or key there is nothing to rate, so the broadcast is dropped; term may
        // stay null.
        val type = intent.getStringExtra(EXTRA_TYPE) ?: return
        val key = intent.getStringExtra(EXTRA_KEY) ?: return
        val term = intent.getStringExtra(EXTRA_TERM)
        val level = intent.getStringExtra(EXTRA_LEVEL) ?: ""
        // A missing rating defaults to 3; only 1 queues "again", every other value queues "good".
        val rating = intent.getIntExtra(EXTRA_RATING, 3)

        // Keep the receiver alive while the review is recorded in the background
        val pending = goAsync()
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            // A failed review is swallowed so the sync entry, streak and dismissal still happen.
            runCatching { Vault.review(type, key, term ?: key, level, rating) }
            SyncStore.enqueue("$type:$key", if (rating == 1) "again" else "good")
            StreakStore.recordReview()
            // PassiveWorker.NOTIF_ID (1002) is the review notification, separate from ReminderWorker's 1001.
            NotificationManagerCompat.from(context).cancel(PassiveWorker.NOTIF_ID)
            pending.finish()
        }
    }

    companion object {
        const val ACTION_RATE = "com.evtaria.noryokudo.PASSIVE_RATE"
        const val EXTRA_KEY = "item_key"
        const val EXTRA_LEVEL = "level"
        const val EXTRA_RATING = "rating"
        const val EXTRA_TERM = "term"
        const val EXTRA_TYPE = "item_type"
    }
}
