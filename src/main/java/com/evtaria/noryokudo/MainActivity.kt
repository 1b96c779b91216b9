/*
 * Runs the app's only activity: it starts Japanese speech, then draws AppNav inside NoryokudoTheme
 * with the dark or light choice taken from Prefs. It keeps the NavHostController it creates, so
 * links sent to an instance that is already running reach the same navigation graph.
 */
package com.evtaria.noryokudo

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.JaTts
import com.evtaria.noryokudo.core.Prefs
import com.evtaria.noryokudo.ui.AppNav
import com.evtaria.noryokudo.ui.theme.NoryokudoTheme

/** Hosts AppNav in the theme the user picked; noryokudo:// links open their screens. */
class MainActivity : ComponentActivity() {
    private val vm: AppViewModel by viewModels()
    private var navController: NavHostController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // JaTts.init returns early once an engine exists, so recreating the activity keeps the
        // first engine.
        JaTts.init(this)
        enableEdgeToEdge()
        setContent {
            // Any stored value other than THEME_DARK or THEME_LIGHT follows the system setting.
            val dark = when (Prefs.themePref.value) {
                Prefs.THEME_DARK -> true
                Prefs.THEME_LIGHT -> false
                else -> isSystemInDarkTheme()
            }
            NoryokudoTheme(darkTheme = dark) {
                AppNav(rememberNavController().also { navController = it }, vm)
            }
        }
    }

    // The launch intent's link is taken by the NavHost itself; later ones arrive here (singleTop).
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // navController stays null until the first composition, so a link that arrives before then
        // is dropped.
        navController?.handleDeepLink(intent)
    }
}
