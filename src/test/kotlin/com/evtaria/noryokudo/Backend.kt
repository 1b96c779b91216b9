package com.evtaria.noryokudo

import android.os.Looper
import com.evtaria.noryokudo.core.AccountState
import com.evtaria.noryokudo.core.KanjiStrokeStore
import com.evtaria.noryokudo.core.NoryokudoApi
import com.evtaria.noryokudo.core.Prefs
import com.evtaria.noryokudo.core.SavedStore
import com.evtaria.noryokudo.core.SessionStore
import com.evtaria.noryokudo.core.SyncStore
import com.evtaria.noryokudo.core.UserDTO
import com.evtaria.noryokudo.core.WrongBook
import com.evtaria.noryokudo.server.StubServer
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helper: the backend's stand-in (stubs/server) on a free port, the app pointed at it, its stores set up. */
object Backend {
    fun start(): Int {
        val port = StubServer.start(0)
        NoryokudoApi.base = "http://127.0.0.1:$port/api/v1"
        KanjiStrokeStore.cdnBase = "http://127.0.0.1:$port/npm"
        val app = RuntimeEnvironment.getApplication()
        SessionStore.init(app); Prefs.init(app); SyncStore.init(app)
        SavedStore.init(app); WrongBook.init(app); AccountState.init(app)
        return port
    }

    fun stop() {
        SessionStore.signOut()
        // The sign-out's dispatch to Compose's main dispatcher runs now: Robolectric clears the main looper
        // after the test, and a dispatch dropped there leaves that dispatcher stuck for the later tests.
        shadowOf(Looper.getMainLooper()).idle()
        StubServer.stop()
    }

    private var accounts = 0
    /** A new address per account, so a sync still running from an earlier test never reaches this one's. */
    fun newEmail() = "an${++accounts}@example.vn"

    /** Registers an account and signs it in as the app does. */
    fun signUp(email: String = newEmail(), password: String = "matkhau1"): UserDTO =
        runBlocking { NoryokudoApi.register(email, password, "An") }.also(SessionStore::signIn)

    /** Polls [cond] (background syncs) for up to [ms]; false when it never held. */
    fun waitUntil(ms: Long = 5000, cond: suspend () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (runBlocking { runCatching { cond() }.getOrDefault(false) }) return true
            Thread.sleep(50)
        }
        return false
    }
}
