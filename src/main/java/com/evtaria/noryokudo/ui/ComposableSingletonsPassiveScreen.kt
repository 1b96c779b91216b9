package com.evtaria.noryokudo.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evtaria.noryokudo.core.PassiveStore

/**
 * Each composable lambda is stored once as a property, so callers pass the same instance on every
 * recomposition instead of building a new one.
 */
object ComposableSingletonsPassiveScreen {

    /**
     * The RowScope receiver lets these lambdas serve directly as button content.
     */
    val retryButtonText: @Composable RowScope.() -> Unit = { Text("Thử lại") }

    val forgetButtonText: @Composable RowScope.() -> Unit = {
        Text("Quên", fontWeight = FontWeight.Bold)
    }

    val rememberButtonText: @Composable RowScope.() -> Unit = {
        Text("Nhớ", fontWeight = FontWeight.Bold)
    }

    val nextCardButtonText: @Composable RowScope.() -> Unit = {
        Text("Thẻ tiếp →", fontWeight = FontWeight.Bold)
    }

    // Settings card for background (notification) flashcards
    val cardContent: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.padding(14.dp)) {
            // Tapping anywhere on the row toggles the setting by writing the negation of its
            // current value. The Switch below sets the same value, so both paths stay consistent.
            Row(Modifier.fillMaxWidth()
                .clickable { PassiveStore.setEnabled(!PassiveStore.enabled.value) }
                .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Thẻ nổi nền", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                    Text("Thẻ đến dưới dạng thông báo — chấm Nhớ/Quên ngay màn khoá",
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                }
                Switch(checked = PassiveStore.enabled.value,
                    onCheckedChange = { PassiveStore.setEnabled(it) })
            }
            // The sub-settings are only composed while passive cards are enabled. Turning them off
            // hides the controls, but nothing here resets the stored values.
            if (PassiveStore.enabled.value) {
                Spacer(Modifier.height(8.dp))
                Text("Nhịp gửi", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top) {
                    // Intervals are in seconds: 900 is 15 minutes, 1800 is 30 and 3600 is one
                    // hour. A chip is selected only on an exact match, so any other stored
                    // interval leaves none selected.
                    listOf(900 to "15 phút", 1800 to "30 phút", 3_600 to "1 giờ").forEach { (sec, label) ->
                        FilterChip(selected = PassiveStore.intervalSeconds.intValue == sec,
                            onClick = { PassiveStore.setIntervalSeconds(sec) },
                            label = { Text(label, fontSize = 12.sp) })
                    }
                }
                Row(Modifier.fillMaxWidth().clickable { PassiveStore.setIncludeImage(!PassiveStore.includeImage.value) },
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("Hiện hình ảnh", Modifier.weight(1f), fontSize = 13.sp)
                    Switch(checked = PassiveStore.includeImage.value,
                        onCheckedChange = { PassiveStore.setIncludeImage(it) })
                }
                Row(Modifier.fillMaxWidth().clickable { PassiveStore.setIncludeHanViet(!PassiveStore.includeHanViet.value) },
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("Hiện Hán Việt", Modifier.weight(1f), fontSize = 13.sp)
                    Switch(checked = PassiveStore.includeHanViet.value,
                        onCheckedChange = { PassiveStore.setIncludeHanViet(it) })
                }
                Row(Modifier.fillMaxWidth().clickable { PassiveStore.setSoundEnabled(!PassiveStore.soundEnabled.value) },
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("Âm thanh", Modifier.weight(1f), fontSize = 13.sp)
                    Switch(checked = PassiveStore.soundEnabled.value,
                        onCheckedChange = { PassiveStore.setSoundEnabled(it) })
                }
                // This line is read-only. With startHour 8, endHour 22, shownToday 3 and dailyCap
                // 10 it reads "Khung giờ 8h–22h · hôm nay 3/10 thẻ".
                Text(
                    "Khung giờ ${PassiveStore.startHour.intValue}h–${PassiveStore.endHour.intValue}h" +
                        " · hôm nay ${PassiveStore.shownToday.intValue}/${PassiveStore.dailyCap.intValue} thẻ",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp
                )
            }
        }
    }
}
