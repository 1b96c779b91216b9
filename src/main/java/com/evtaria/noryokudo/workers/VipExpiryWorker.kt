/*
 * Runs a daily background check of the signed-in user's VIP expiry and posts a notification when
 * it is within three days or already past. doWork reads the user from SessionStore and parses
 * vipExpiresAt as an instant. It stores the notified expiry string in private SharedPreferences,
 * so each warning shows once per expiry value. schedule registers the periodic job under a unique
 * name.
 */
package com.evtaria.noryokudo.workers

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.app.PendingIntent
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.evtaria.noryokudo.MainActivity
import com.evtaria.noryokudo.NoryokudoApp
import com.evtaria.noryokudo.R
import com.evtaria.noryokudo.core.SessionStore
import java.time.Instant
import java.util.concurrent.TimeUnit

/** Nhắc khi VIP sắp hết hạn hoặc đã hết hạn. */
class VipExpiryWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    /**
     * Every path returns success, including a missing user, non-VIP or missing expiry, so
     * WorkManager never retries; the next daily run checks again.
     */
    override suspend fun doWork(): Result {
        val user = SessionStore.user.value ?: return Result.success()
        if (!user.isVip) return Result.success()
        val iso = user.vipExpiresAt ?: return Result.success()
        // An expiry string that Instant.parse rejects ends the run quietly instead of failing the
        // work.
        val expMs = runCatching { Instant.parse(iso).toEpochMilli() }.getOrNull() ?: return Result.success()
        val prefs = applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        when {
            expMs <= now -> {
                // The key holds the expiry string itself, so a renewal with a new vipExpiresAt can
                // warn again.
                if (prefs.getString(KEY_EXPIRED, null) != iso) {
                    notify(ID_EXPIRED, "VIP đã hết hạn", "Quyền VIP Noryokudo vừa kết thúc. Gia hạn để học tiếp toàn bộ giáo trình.")
                    prefs.edit().putString(KEY_EXPIRED, iso).apply()
                }
                // Runs on every run after expiry, not only the first.
                SessionStore.updateVip(false, iso)
            }
            // Reached only when not yet expired: expiry at now plus two days gives expMs minus
            // three days ≤ now, while now plus four days does nothing.
            expMs - WARN_BEFORE_MS <= now -> {
                if (prefs.getString(KEY_SOON, null) != iso) {
                    notify(ID_SOON, "VIP sắp hết hạn", "Noryokudo VIP của bạn hết hạn trong 3 ngày — gia hạn để không gián đoạn N4–N1.")
                    prefs.edit().putString(KEY_SOON, iso).apply()
                }
            }
        }
        return Result.success()
    }

    private fun notify(id: Int, title: String, text: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("noryokudo://vip"), applicationContext, MainActivity::class.java)
        // The request code matches the notification id, so the two notifications keep separate
        // PendingIntents.
        val pi = PendingIntent.getActivity(applicationContext, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notif = NotificationCompat.Builder(applicationContext, NoryokudoApp.CHANNEL_REMINDERS)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // Without POST_NOTIFICATIONS the notification is silently skipped.
        if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            NotificationManagerCompat.from(applicationContext).notify(id, notif)
        }
    }

    companion object {
        private const val PREFS = "nk_vip_expiry_notif"
        private const val KEY_SOON = "warned_soon"
        private const val KEY_EXPIRED = "warned_expired"
        private const val ID_SOON = 2001
        private const val ID_EXPIRED = 2002
        /**
         * 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms.
         */
        private const val WARN_BEFORE_MS = 3L * 24 * 60 * 60 * 1000
        private const val WORK_NAME = "nk_vip_expiry"

        fun schedule(context: Context) {
            val req = PeriodicWorkRequestBuilder<VipExpiryWorker>(1, TimeUnit.DAYS).build()
            // UPDATE keeps one job under WORK_NAME, so repeated calls don't stack duplicates.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, req)
        }
    }
}
