package com.evtaria.noryokudo.dev

import com.evtaria.noryokudo.core.KanjiStrokeStore
import com.evtaria.noryokudo.core.NoryokudoApi
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Points the app at this machine before Robolectric creates NoryokudoApp, so that its start-up sync
 * never reaches a fixed address: the server given by -Dnoryokudo.server (the start command's), else
 * a closed local port until a test starts its own server (Backend.start).
 */
class StubBase : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        val server = System.getProperty("noryokudo.server", "http://127.0.0.1:1")
        NoryokudoApi.base = "$server/api/v1"
        KanjiStrokeStore.cdnBase = "$server/npm"
    }
}
