/*
 * Runs the app's background workers and its due-cards widget directly under Robolectric and checks
 * what they leave behind: notifications posted under known ids, the sync queue and card states in
 * the local Vault. Before each test a Backend is started, notifications are permitted and the
 * Vault is opened on its own file with one N5 vocab card, v-1. The due-count assertions rely on
 * that card.
 */
package com.evtaria.noryokudo.workers

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import android.view.View
import android.view.ViewGroup
import androidx.glance.appwidget.compose
import androidx.work.testing.TestListenableWorkerBuilder
import com.evtaria.noryokudo.Backend
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.PassiveStore
import com.evtaria.noryokudo.core.SessionStore
import com.evtaria.noryokudo.core.SyncStore
import com.evtaria.noryokudo.core.Vault
import com.evtaria.noryokudo.widget.DueCardsWidget
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun up() { runBlocking {
        Backend.start()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Vault.init(app.filesDir.resolve("workers.sqlite").path)
        Vault.upsert("vocab", "v-1", "学生", "がくせい", meaning = "học sinh", level = "N5")
    } }
    @After fun down() = Backend.stop()

    /**
     * Reads the title of the notification posted under that id; it is null when nothing was
     * posted, so a failing assertion shows null instead of throwing.
     */
    private fun title(id: Int) = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
        ?.extras?.getCharSequence("android.title")?.toString()
    /**
     * Calls doWork directly on this thread, with no WorkManager queue or constraints; the Result
     * is discarded.
     */
    private inline fun <reified W : androidx.work.CoroutineWorker> work() = runBlocking { TestListenableWorkerBuilder<W>(app).build().doWork() }

    @Test fun reminderPostsTheDueCount() {
        Backend.signUp()
        work<ReminderWorker>()
        // One card was upserted in up(), hence the count of 1.
        assertEquals("1 thẻ đến hạn", title(1001))
    }

    @Test fun passiveCardIsRememberedThroughItsAction() {
        PassiveStore.setStartHour(0); PassiveStore.setEndHour(0)   // the whole day
        work<PassiveWorker>()
        assertEquals("学生", title(1002))
        val nho = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1002).actions[0]
        assertEquals("Nhớ", nho.title)
        // Sends the action's PendingIntent intent straight to its receivers, then idles the main
        // looper so the broadcast is handled.
        app.sendBroadcast(shadowOf(nho.actionIntent).savedIntent)
        shadowOf(Looper.getMainLooper()).idle()
        // Polls until the card's reps reach 1 and the review is queued for sync.
        assertTrue(Backend.waitUntil { Vault.state("vocab", "v-1")?.reps == 1L && SyncStore.pending.value.isNotEmpty() })
        assertEquals("good", SyncStore.pending.value.last().rating)
    }

    @Test fun vipEndingInTwoDaysIsAnnounced() {
        val u = Backend.signUp()
        SessionStore.signIn(u.copy(isVip = true, vipExpiresAt = Instant.now().plus(2, ChronoUnit.DAYS).toString()))   // VIP set by test code
        work<VipExpiryWorker>()
        assertEquals("VIP sắp hết hạn", title(2001))
    }

    @Test fun syncWorkerPushesTheQueue() {
        // Queued before signing up: a sign-out and back in would let the sign-in's saved-items pull go out
        // without a token, and its 401 arriving after the sign-in signs the user out again.
        SyncStore.enqueue("vocab:v-1", "good")   // queued while signed out
        Backend.signUp()
        work<SyncWorker>()
        // The worker must leave the queue empty after pushing.
        assertEquals(0, SyncStore.pending.value.size)
    }

    @Test fun syncAppliesAndDeletesACardWhoseKeyHasNoColon() = runBlocking {
        SyncStore.enqueue("v-1", "good")   // a key without a type is a vocab card's
        val u = Backend.signUp()
        work<SyncWorker>()
        assertEquals(1L, Vault.state("vocab", "v-1")?.reps)
        NoryokudoApi.deleteCard(u.email, "v-1")   // deleted on another device
        // The server-side deletion reaches the device through this push's reply, after which the
        // card is gone locally.
        SyncStore.push()
        assertEquals(null, Vault.state("vocab", "v-1"))
    }

    @Test fun widgetShowsTheDueCount() {
        val view = runBlocking { DueCardsWidget().compose(app) }.apply(app, FrameLayout(app))
        // Collects the text of every TextView under the applied view, depth first.
        fun texts(v: View): List<String> = if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else listOfNotNull((v as? TextView)?.text?.toString())
        // The list itself is the failure message, so a wrong text is visible.
        assertTrue(texts(view).toString(), "1 thẻ đến hạn" in texts(view))
    }
}
