/*
 * Registers DueCardsWidget as the widget that this broadcast receiver serves.
 */
package com.evtaria.noryokudo.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class DueCardsWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = DueCardsWidget()
}
