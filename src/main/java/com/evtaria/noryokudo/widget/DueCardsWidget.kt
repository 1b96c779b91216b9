/*
 * Renders a home-screen Glance widget that summarises due review cards. Each provideGlance call
 * loads up to five due items once, then builds an explicit view intent for MainActivity. It then
 * composes one column: a header row, a count headline, an optional line for the first item, and a
 * call-to-action label. The whole column carries the click action, so a tap anywhere launches the
 * review intent.
 */
package com.evtaria.noryokudo.widget

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.appwidget.cornerRadius
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle

import com.evtaria.noryokudo.MainActivity

/**
 * Widget thẻ đến hạn: hiện số thẻ đến hạn và thẻ tiếp theo (kèm cách đọc nếu có).
 * Chạm vào widget để mở app qua deep link "noryokudo://review".
 */
class DueCardsWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Loaded once per provideGlance, before composition. Any exception from the load is
        // swallowed and shown as the empty state. The headline's plus sign relies on this limit of
        // five.
        val dueItems = runCatching { com.evtaria.noryokudo.core.Vault.due(limit = 5) }.getOrElse { emptyList() }

        // The explicit component plus the data URI means MainActivity receives the review link
        // directly. NEW_TASK is needed to start an activity from outside an activity context.
        // CLEAR_TOP drops any activities above an existing MainActivity in its task.
        val reviewIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("noryokudo://review"),
            context,
            MainActivity::class.java,
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // The content lambda reads the dueItems list loaded above, so the displayed count reflects
        // only the load made at the start of this call.
        provideContent {
            GlanceTheme {
                Column(
                    modifier = GlanceModifier
                        .fillMaxSize()
                        .background(GlanceTheme.colors.surface)
                        .cornerRadius(16.dp)
                        .padding(14.dp)
                        .clickable(actionStartActivity(reviewIntent)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        modifier = GlanceModifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "道",
                            style = TextStyle(
                                color = GlanceTheme.colors.primary,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                        )
                        // Takes all remaining width, which pushes the app name to the right edge
                        // of the header row.
                        Spacer(GlanceModifier.defaultWeight())
                        Text(
                            text = "Noryokudo",
                            style = TextStyle(
                                color = GlanceTheme.colors.onSurface,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold,
                            ),
                        )
                    }

                    Spacer(GlanceModifier.height(8.dp))

                    // An empty list, including one from a load failure, shows the done message. The plus
                    // sign shows only when the limit of five is reached.
                    val headline = if (dueItems.isEmpty()) "✓ Hết thẻ đến hạn"
                        else "${dueItems.size}${if (dueItems.size >= 5) "+" else ""} thẻ đến hạn"
                    Text(
                        text = headline,
                        style = TextStyle(
                            color = GlanceTheme.colors.onSurface,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    )

                    // Rendered only when at least one item loaded; the first element of the list
                    // is the one shown.
                    dueItems.firstOrNull()?.let { state ->
                        Spacer(GlanceModifier.height(6.dp))
                        // A null reading drops the parentheses: termDisplay A with reading b gives
                        // "Tiếp: A (b)", and with no reading just "Tiếp: A". maxLines keeps long
                        // terms to a single line.
                        Text(
                            text = "Tiếp: " + state.termDisplay + (state.reading?.let { " ($it)" } ?: ""),
                            style = TextStyle(
                                color = GlanceTheme.colors.onSurfaceVariant,
                                fontSize = 13.sp,
                            ),
                            maxLines = 1,
                        )
                    }

                    Spacer(GlanceModifier.height(8.dp))
                    // Plain label with no click action of its own; taps reach the intent through
                    // the column's clickable modifier.
                    Text(
                        text = "Ôn tập ngay →",
                        style = TextStyle(
                            color = GlanceTheme.colors.primary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                }
            }
        }
    }
}
