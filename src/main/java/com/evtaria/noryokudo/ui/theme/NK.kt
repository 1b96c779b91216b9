package com.evtaria.noryokudo.ui.theme

import android.provider.Settings
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** True when the system animator duration scale is 0 (animations turned off). */
@Composable
fun rememberReducedMotion(): Boolean {
    val context = LocalContext.current
    // Read once per composition with no keys, so a later change to the setting takes effect only
    // when this leaves and re-enters composition. A missing setting defaults to 1f and counts as
    // motion on.
    return remember {
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    }
}

/** The shared paper-card surface: soft tonal shadow, paper fill, hairline edge. */
fun Modifier.nkPaperCard(radius: Dp = NKRadius.card): Modifier = composed {
    val shape = RoundedCornerShape(radius)
    // clip = false leaves content unclipped; the shadow is drawn under the fill and border.
    this
        .shadow(
            elevation = 2.dp,
            shape = shape,
            clip = false,
            ambientColor = PaperShadow,
            spotColor = PaperShadow,
        )
        .background(Paper, shape)
        .border(1.dp, Edge, shape)
}

/**
 * The hanko seal chop: a small stamp with a single glyph.
 */
@Composable
fun NKHanko(
    glyph: String = "道",
    size: Dp = 22.dp,
) {
    // Corner radius scales with size, e.g. 22 dp gives about 4.8 dp.
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.22f))
            .background(Seal),
        contentAlignment = Alignment.Center,
    ) {
        // Glyph is 62% of the box, e.g. 22 dp gives about 13.6 sp.
        Text(
            text = glyph,
            color = AccentInk,
            fontSize = (size.value * 0.62f).sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Serif,
        )
    }
}

/**
 * The enso watermark: a drawn brushed ring, slowly rotating. It carries no
 * text; the brushed-ring feel comes from an arc with round end caps.
 * Rotation stops under reduce motion.
 */
@Composable
fun NKEnso(
    size: Dp = 200.dp,
    opacity: Float = 0.10f,
    periodMs: Int = 120_000,
) {
    val reduceMotion = rememberReducedMotion()
    val angle by rememberInfiniteTransition(label = "nkEnso")
        .animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(periodMs, easing = LinearEasing)),
            label = "nkEnsoRot",
        )
    // Stroke is 5% of the ring size, e.g. 200 dp gives a 10 dp stroke.
    val strokePx = with(LocalDensity.current) { size.toPx() } * 0.05f
    val strokeColor = Seal
    Canvas(
        modifier = Modifier
            .size(size)
            .graphicsLayer {
                // Angle is read inside the layer block, so rotation updates the layer without
                // recomposing.
                rotationZ = if (reduceMotion) 0f else angle
                alpha = opacity
            },
    ) {
        // Open brush ring (enso is incomplete): ~88% sweep, rounded cap.
        drawArc(
            color = strokeColor,
            startAngle = 21.6f,
            sweepAngle = 316.8f,
            useCenter = false,
            style = Stroke(width = strokePx, cap = StrokeCap.Round),
        )
    }
}

/**
 * Appear animation: a fade-in with a short upward rise, staggered by
 * [index] (40 ms per step). Under reduce motion it collapses to a short fade.
 */
fun Modifier.nkAppear(index: Int = 0): Modifier = composed {
    val reduceMotion = rememberReducedMotion()
    val density = LocalDensity.current
    val offsetPx = with(density) { 12.dp.toPx() }
    val alpha = remember { Animatable(0f) }
    // Under reduce motion there is no rise, so the offset starts already at rest.
    val offsetY = remember { Animatable(if (reduceMotion) 0f else offsetPx) }
    // Keyed on Unit, so it runs once: later changes to index or reduce motion do not restart it.
    // The two launches run alpha and rise together with the same spec.
    LaunchedEffect(Unit) {
        // Stagger grows linearly, e.g. index 3 waits 120 ms; index 0 or below starts at once.
        if (!reduceMotion && index > 0) delay(40L * index)
        val spec = if (reduceMotion) tween<Float>(150) else NKMotion.gentle
        launch { alpha.animateTo(1f, spec) }
        launch { offsetY.animateTo(0f, spec) }
    }
    graphicsLayer {
        this.alpha = alpha.value
        translationY = offsetY.value
    }
}

/**
 * The lift interaction: scale 1.02 plus a rising cast shadow.
 * Reduce motion keeps the shadow, drops the scale.
 */
fun Modifier.nkLift(lifted: Boolean): Modifier = composed {
    val reduceMotion = rememberReducedMotion()
    val scale by animateFloatAsState(
        targetValue = if (lifted && !reduceMotion) 1.02f else 1f,
        animationSpec = NKMotion.snappy,
        label = "nkLiftScale",
    )
    // shadowElevation takes pixels, so the 16 dp target is converted first.
    val elevationPx = with(LocalDensity.current) { 16.dp.toPx() }
    val elevation by animateFloatAsState(
        targetValue = if (lifted) elevationPx else 0f,
        animationSpec = NKMotion.snappy,
        label = "nkLiftShadow",
    )
    // Tint the lift shadow with paperShadow instead of the default black.
    val shadowColor = PaperShadow
    graphicsLayer {
        scaleX = scale
        scaleY = scale
        shadowElevation = elevation
        // Same radius as nkPaperCard's default so the lift shadow follows the card corners.
        shape = RoundedCornerShape(NKRadius.card)
        ambientShadowColor = shadowColor
        spotShadowColor = shadowColor
    }
}
