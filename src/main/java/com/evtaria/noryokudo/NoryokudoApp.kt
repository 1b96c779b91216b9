/*
 * Application-wide startup that initializes each local store with the app context, registers store
 * export and apply pairs with AccountState, creates the reminders notification channel, and
 * schedules the background workers. SessionStore is initialized first because SavedStore and
 * WrongBook are scoped to its userId right after their own init. Registration happens before the
 * coroutine that calls AccountState.sync is launched, so sync starts with every pair already
 * registered. Vault.init, SyncStore.push and AccountState.sync then run off the main thread, one
 * after another in that order.
 */
package com.evtaria.noryokudo

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.evtaria.noryokudo.core.AccountState
import com.evtaria.noryokudo.core.ExamHistory
import com.evtaria.noryokudo.core.LessonItems
import com.evtaria.noryokudo.core.PassiveStore
import com.evtaria.noryokudo.core.Prefs
import com.evtaria.noryokudo.core.SavedStore
import com.evtaria.noryokudo.core.SessionStore
import com.evtaria.noryokudo.core.StreakStore
import com.evtaria.noryokudo.core.SyncStore
import com.evtaria.noryokudo.core.Vault
import com.evtaria.noryokudo.core.WrongBook
import com.evtaria.noryokudo.workers.PassiveWorker
import com.evtaria.noryokudo.workers.ReminderWorker
import com.evtaria.noryokudo.workers.SyncWorker
import com.evtaria.noryokudo.workers.VipExpiryWorker
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** 全局初始化：各本地存储 + 通知渠道 + 后台任务，并注册账号级状态同步 */
class NoryokudoApp : Application() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and the scope is never
     * cancelled here, so it lasts as long as the process.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        SessionStore.init(this)
        Prefs.init(this)
        SyncStore.init(this)
        SavedStore.init(this)
        // A logged-out session has an empty userId, which is passed as null rather than as an
        // empty id.
        SavedStore.configure(SessionStore.userId.ifEmpty { null })
        StreakStore.init(this)
        ExamHistory.init(this)
        WrongBook.init(this)
        WrongBook.configure(SessionStore.userId.ifEmpty { null })
        PassiveStore.init(this)
        LessonItems.init(this)
        AccountState.init(this)
        registerStateSync()
        createNotificationChannels()
        // 按用户设置启用或停用提醒
        ReminderWorker.setEnabled(this, Prefs.reminderEnabled.value)
        // 被动积累周期任务
        PassiveWorker.schedule(this)
        // VIP 到期提醒任务
        VipExpiryWorker.schedule(this)
        // 跨端同步任务
        SyncWorker.schedule(this)
        // 后台初始化词库；各步失败互不影响
        scope.launch {
            runCatching { Vault.init(File(filesDir, "noryokudo_vault.sqlite").absolutePath) }
            // Starts only after the Vault.init attempt has finished, and is skipped entirely when
            // no user is logged in.
            if (SessionStore.userId.isNotEmpty()) runCatching { SyncStore.push() }   // 登录时推送同步队列
            runCatching { AccountState.sync() }                                                   // 同步账号级状态
        }
    }

    /** 把各存储的导出 / 应用远端数据接入 AccountState 的同步。 */
    private fun registerStateSync() {
        // Each string key pairs one store's export function with its apply-remote function.
        AccountState.register("streak", StreakStore::exportJson, StreakStore::applyRemote)
        AccountState.register("exam_history", ExamHistory::exportJson, ExamHistory::applyRemote)
        AccountState.register("lesson_items", LessonItems::exportJson, LessonItems::applyRemote)
        AccountState.register("passive", PassiveStore::exportJson, PassiveStore::applyRemote)
        AccountState.register("prefs", Prefs::exportJson, Prefs::applyRemote)
    }

    private fun createNotificationChannels() {
        val mgr = getSystemService(NotificationManager::class.java)
        val reminder = NotificationChannel(
            CHANNEL_REMINDERS,
            getString(R.string.channel_reminders),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply { description = getString(R.string.channel_reminders_desc) }
        // getSystemService can return null, and in that case no channel is created.
        mgr?.createNotificationChannel(reminder)
    }

    companion object {
        /**
         * Public so other code can post notifications to the channel created above.
         */
        const val CHANNEL_REMINDERS = "nk_reminders"
    }
}
