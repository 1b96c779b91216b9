package com.evtaria.noryokudo.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** Một mục điều hướng với biểu tượng, tiêu đề, chú thích và khóa; [vip] mặc định là false. */
data class MoreItem(
    val icon: ImageVector,
    val title: String,
    val caption: String,
    val key: String,
    val vip: Boolean = false,
)
