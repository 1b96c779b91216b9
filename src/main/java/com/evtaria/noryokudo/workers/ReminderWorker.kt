/*
 * Shows a daily notification counting the cards that are due for review, for a signed-in user
 * only, and controls when that check runs. Each run of doWork reads the due list from Vault,
 * builds a tap action that opens MainActivity on the review deep link, and posts the notification
 * under id 1001. The companion starts, replaces or cancels one named periodic job that runs daily
 * from the next 20:00. Every path through doWork returns success, so WorkManager never retries a
 * run.
 */
package com.evtaria.noryokudo.workers

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.evtaria.noryokudo.MainActivity
import com.evtaria.noryokudo.NoryokudoApp
import com.evtaria.noryokudo.R
import com.evtaria.noryokudo.core.SessionStore
import com.evtaria.noryokudo.core.Vault
import java.util.concurrent.TimeUnit

class ReminderWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // With no signed-in user the run ends as a success with no notification.
        if (SessionStore.userId.isEmpty()) return Result.success()

        // Any failure while reading due cards is treated like an empty list, so nothing is shown.
        val due = try { Vault.due() } catch (_: Throwable) { emptyList() }
        if (due.isEmpty()) return Result.success()

        val tapIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("noryokudo://review"),
            applicationContext,
            MainActivity::class.java
        )
        val pending = PendingIntent.getActivity(
            applicationContext, 0, tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The list is known to be non-empty here, so first() cannot throw.
        val first = due.first()
        val notif = NotificationCompat.Builder(applicationContext, NoryokudoApp.CHANNEL_REMINDERS)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("${due.size} thẻ đến hạn")
            .setContentText("Tiếp: ${first.termDisplay} — chạm để ôn tập")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        // Without the notification permission the notification is built but not posted, and the
        // run still succeeds.
        if (ActivityCompat.checkSelfPermission(
                applicationContext, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            NotificationManagerCompat.from(applicationContext).notify(1001, notif)
        }
        return Result.success()
    }

    companion object {
        private const val WORK_NAME = "nk_daily_reminder"

        // Schedule daily reminder at 20:00 local time
        fun schedule(context: Context) {
            val now = System.currentTimeMillis()
            val cal = java.util.Calendar.getInstance().apply {
                set(java.util.Calendar.HOUR_OF_DAY, 20)
                set(java.util.Calendar.MINUTE, 0)
                set(java.util.Calendar.SECOND, 0)
                // Rolls to tomorrow once today's 20:00 has passed: at 21:30 the delay is 22.5
                // hours, while at 19:00 it is 1 hour.
                if (timeInMillis <= now) add(java.util.Calendar.DAY_OF_YEAR, 1)
            }
            val delay = cal.timeInMillis - now

            val req = PeriodicWorkRequest.Builder(ReminderWorker::class.java, 1, TimeUnit.DAYS)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .build()

            // UPDATE swaps in the new request under the same name, so calling schedule again never
            // creates a second daily job.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, req
            )
        }

        fun cancel(context: Context) {
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
        }

        fun setEnabled(context: Context, on: Boolean) {
            if (on) schedule(context) else cancel(context)
        }
    }
}
