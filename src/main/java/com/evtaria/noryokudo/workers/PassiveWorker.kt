/*
 * Runs as a periodic background job that, when PassiveStore allows it, picks one vault card,
 * enriches it with an image and example fetched from NoryokudoApi, and posts a notification.
 * doWork reads the due list (up to 10) and the full list, then asks PassiveLogic.pickNext for a
 * card other than the last one shown. It fetches extras and the bitmap on the IO dispatcher,
 * builds the body from the store toggles, and attaches two grading actions aimed at
 * PassiveRateReceiver. The card id is recorded only after the notification is posted, and schedule
 * registers the job as unique periodic work.
 */
package com.evtaria.noryokudo.workers

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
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
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.PassiveLogic
import com.evtaria.noryokudo.core.PassiveStore
import com.evtaria.noryokudo.core.Vault
import com.evtaria.noryokudo.core.VaultItemState
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Passive review delivery. When allowed to show, picks the next card from the due and
 * full vault lists, loads its image, and posts a rich notification with "Nhớ" / "Quên"
 * action buttons that grade the card.
 */
class PassiveWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // Returning success even when nothing is shown keeps WorkManager from treating a skipped
        // run as a failure and backing off.
        if (!PassiveStore.canShowNow()) return Result.success()
        // A failing vault read becomes an empty list, so a storage error simply yields no card
        // this run.
        val due = runCatching { Vault.due(limit = 10) }.getOrDefault(emptyList())
        val all = runCatching { Vault.all() }.getOrDefault(emptyList())
        // The id format "type:key" must match the one passed to recordShown below, or lastId would
        // never match and the same card could repeat.
        val card = PassiveLogic.pickNext(
            due, all,
            lastId = PassiveStore.lastCardKey,
            id = { it.itemType + ":" + it.itemKey },
        ) ?: return Result.success()

        // With a fixed request code of 0 and FLAG_UPDATE_CURRENT, every run reuses and refreshes
        // the same content PendingIntent.
        val pi = PendingIntent.getActivity(
            applicationContext, 0,
            Intent(Intent.ACTION_VIEW, android.net.Uri.parse("noryokudo://passive"), applicationContext, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Fetch the card's image and, for vocab, its example sentence.
        val extras = fetchCardExtras(card)
        val body = buildString {
            // A reading is shown only when it adds something: a kana-only word whose reading
            // equals its display form gets no duplicated prefix.
            val reading = card.reading?.takeIf { it.isNotEmpty() && it != card.termDisplay }
            if (reading != null) { append(reading); append(" — ") }
            card.meaningVi?.let { append(it) }
            if (PassiveStore.includeHanViet.value && !card.hanViet.isNullOrEmpty()) {
                append("\n"); append(card.hanViet)
            }
            if (PassiveStore.includeExample.value && extras.exampleJa != null) {
                append("\n"); append(extras.exampleJa)
                if (extras.exampleVi != null) { append("\n"); append(extras.exampleVi) }
            }
        }.ifEmpty { card.meaningVi ?: "" }
        val image = if (PassiveStore.includeImage.value) loadCardBitmap(extras.imageRel) else null
        val builder = NotificationCompat.Builder(applicationContext, NoryokudoApp.CHANNEL_REMINDERS)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(card.termDisplay)
            .setContentText(body)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        if (image != null) {
            builder.setLargeIcon(image)
            // Passing a null large icon to the expanded style stops the image from appearing twice
            // when expanded. The cast picks the Bitmap overload over the Icon one.
            builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(image).bigLargeIcon(null as Bitmap?).setSummaryText(body))
        } else {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
        }

        // "Nhớ" / "Quên" buttons that grade the card without opening the app.
        builder.addAction(rateAction(card, "Nhớ", 3))
        builder.addAction(rateAction(card, "Quên", 1))
        if (!PassiveStore.soundEnabled.value) builder.setSilent(true)

        val notif = builder.build()
        // Without the permission, nothing is posted and nothing is recorded, so the same card may
        // be offered again on the next run.
        if (ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) {
            NotificationManagerCompat.from(applicationContext).notify(NOTIF_ID, notif)
            PassiveStore.recordShown(cardId = card.itemType + ":" + card.itemKey)
        }
        return Result.success()
    }

    private fun rateAction(card: VaultItemState, label: String, rating: Int): NotificationCompat.Action {
        val intent = Intent(applicationContext, PassiveRateReceiver::class.java)
            .setAction(PassiveRateReceiver.ACTION_RATE)
            .putExtra(PassiveRateReceiver.EXTRA_TYPE, card.itemType)
            .putExtra(PassiveRateReceiver.EXTRA_KEY, card.itemKey)
            .putExtra(PassiveRateReceiver.EXTRA_TERM, card.termDisplay)
            .putExtra(PassiveRateReceiver.EXTRA_LEVEL, card.level)
            .putExtra(PassiveRateReceiver.EXTRA_RATING, rating)
        // The rating (3 or 1) serves as the request code, so the two buttons get distinct
        // PendingIntents. With equal codes, intents differing only in extras would collapse under
        // FLAG_UPDATE_CURRENT, and both buttons would send the last rating.
        val pi = PendingIntent.getBroadcast(
            applicationContext, rating, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Action.Builder(0, label, pi).build()
    }

    private suspend fun fetchCardExtras(card: VaultItemState): CardExtras = withContext(Dispatchers.IO) {
        runCatching {
            // Kanji match by exact character among three results, vocab by expression or reading
            // among five. When nothing matches, the extras hold only nulls.
            if (card.itemType == "kanji") {
                val k = NoryokudoApi.searchKanji(card.termDisplay, limit = 3).firstOrNull { it.ch == card.termDisplay }
                CardExtras(imageRel = PassiveLogic.pickImage(listOfNotNull(k?.imageUrl)))
            } else {
                val v = NoryokudoApi.searchVocab(card.termDisplay, limit = 5, withExamples = true)
                    .firstOrNull { it.expression == card.termDisplay || it.reading == card.termDisplay }
                CardExtras(
                    imageRel = PassiveLogic.pickImage(v?.imageUrls),
                    exampleJa = v?.exJa?.takeIf { it.isNotEmpty() },
                    exampleVi = v?.exVi?.takeIf { it.isNotEmpty() },
                )
            }
        }.getOrDefault(CardExtras())
    }

    private data class CardExtras(
        val imageRel: String? = null,
        val exampleJa: String? = null,
        val exampleVi: String? = null,
    )

    private suspend fun loadCardBitmap(relPath: String?): Bitmap? = withContext(Dispatchers.IO) {
        runCatching {
            // A path that yields no URL ends the call early with null, and the notification then
            // uses BigTextStyle.
            val url = NoryokudoApi.imageUrl(relPath) ?: return@withContext null
            val conn = URL(url).openConnection().apply { connectTimeout = 5000; readTimeout = 8000 }
            val bytes = conn.getInputStream().use { it.readBytes() }
            // This is a two-pass decode: the bounds-only pass reads outWidth and outHeight without
            // allocating pixels, then sampleSize turns them into a downscale factor for the real
            // decode.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            val sampledOpts = BitmapFactory.Options().apply { inSampleSize = PassiveLogic.sampleSize(opts.outWidth, opts.outHeight) }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, sampledOpts)
        }.getOrNull()
    }

    companion object {
        private const val WORK_NAME = "nk_passive_cards"
        /**
         * A fixed id makes each new card replace the previous passive notification rather than
         * stack.
         */
        const val NOTIF_ID = 1002
        fun schedule(context: Context) {
            // Fifteen minutes is WorkManager's minimum periodic interval. UPDATE keeps an
            // already-enqueued schedule but applies this request's spec.
            val req = PeriodicWorkRequest.Builder(PassiveWorker::class.java, 15, TimeUnit.MINUTES).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, req)
        }
    }
}
