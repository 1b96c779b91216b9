package com.evtaria.noryokudo.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.ColorPainter

/**
 * Flat placeholder painter in the active theme's surface-variant colour.
 */
@Composable
fun nkImagePainter(): ColorPainter = ColorPainter(MaterialTheme.colorScheme.surfaceVariant)
