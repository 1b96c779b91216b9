/*
 * Every 6 hours, while a network connection is up, pushes the queued sync entries and then
 * refreshes account state. Scheduling keeps a single job under a fixed name.
 */
package com.evtaria.noryokudo.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.evtaria.noryokudo.core.AccountState
import com.evtaria.noryokudo.core.SyncStore
import java.util.concurrent.TimeUnit

class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        SyncStore.push()
        // A failed account refresh is ignored, so the run still reports success.
        try { AccountState.sync() } catch (_: Throwable) {}
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "nk_sync_queue"

        fun schedule(context: Context) {
            val req = PeriodicWorkRequest.Builder(SyncWorker::class.java, 6, TimeUnit.HOURS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves an already scheduled job untouched, so repeated calls do not restart its
            // 6-hour timer.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req
            )
        }
    }
}
