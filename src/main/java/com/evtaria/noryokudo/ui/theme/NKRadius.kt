/*
 * Defines shared corner radii in dp.
 */
package com.evtaria.noryokudo.ui.theme

import androidx.compose.ui.unit.dp

object NKRadius {
    val control = 7.dp
    /**
     * Changing control also changes button.
     */
    val button = control
    val card = 10.dp
    val modal = 14.dp
}
