/*
 * Defines the app's Material 3 theme and a set of composable color accessors that screens read
 * instead of raw hex values. NoryokudoTheme picks the Light or Dark scheme and installs rounded
 * shapes and the typography. Accessors that read MaterialTheme.colorScheme resolve against the
 * nearest enclosing NoryokudoTheme, so they must be read inside it. Others branch on
 * isSystemInDarkTheme directly, so they follow the device setting even when a caller forces
 * darkTheme. The Japanese-named values are second names that resolve through the semantic helpers.
 */
package com.evtaria.noryokudo.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Light scheme. Its background and error values are repeated as literals in the light branches of
 * Canvas and Sakura, so a change here must be mirrored there to keep them equal.
 */
private val Light = lightColorScheme(
    primary = Color(0xFFE05A38),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFFBDCD2),
    onPrimaryContainer = Color(0xFF7C2D12),
    secondary = Color(0xFF2563EB),
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = Color(0xFFDCE7FD),
    onSecondaryContainer = Color(0xFF1D3FA0),
    tertiary = Color(0xFF059669),
    onTertiary = Color(0xFFFFFFFF),
    tertiaryContainer = Color(0xFFCFF0E1),
    onTertiaryContainer = Color(0xFF065F46),
    error = Color(0xFFBA1A1A),
    onError = Color(0xFFFFFFFF),
    errorContainer = Color(0xFFF7DEDA),
    onErrorContainer = Color(0xFF6E1414),
    background = Color(0xFFF8F9FB),
    onBackground = Color(0xFF111827),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF111827),
    surfaceVariant = Color(0xFFEEF0F4),
    onSurfaceVariant = Color(0xFF6B7280),
    // No tonal tint over surfaces
    surfaceTint = Color.Transparent,
    outline = Color(0xFFC9CDD6),
    outlineVariant = Color(0x14000000),
    scrim = Color(0x66000000)
)

/**
 * Dark counterpart. Its background equals Night and Canvas's dark branch, and its error and
 * tertiary equal the dark branches of Sakura and Matcha.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFFF0805C),
    onPrimary = Color(0xFF2A1309),
    primaryContainer = Color(0xFF6B3020),
    onPrimaryContainer = Color(0xFFFFD8C8),
    secondary = Color(0xFF7EA7F5),
    onSecondary = Color(0xFF0E1C3F),
    secondaryContainer = Color(0xFF273B63),
    onSecondaryContainer = Color(0xFFD8E4FD),
    tertiary = Color(0xFF43C898),
    onTertiary = Color(0xFF06301F),
    tertiaryContainer = Color(0xFF10402F),
    onTertiaryContainer = Color(0xFFC4F0DE),
    error = Color(0xFFF2A098),
    onError = Color(0xFF460C06),
    errorContainer = Color(0xFF5E1B13),
    onErrorContainer = Color(0xFFFBD9D3),
    background = Color(0xFF17191D),
    onBackground = Color(0xFFF2F3F7),
    surface = Color(0xFF232529),
    onSurface = Color(0xFFF2F3F7),
    surfaceVariant = Color(0xFF2E3238),
    onSurfaceVariant = Color(0xFF9AA1AD),
    // No tonal tint over surfaces
    surfaceTint = Color.Transparent,
    outline = Color(0xFF454B55),
    outlineVariant = Color(0x1AFFFFFF),
    scrim = Color(0x99000000)
)

// Design-system typography; styles not listed here keep the Material defaults.
private val NKTypography = Typography(
    displayMedium = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 36.sp,
    ),
    headlineMedium = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 28.sp,
    ),
    titleLarge = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 22.sp,
    ),
    bodyLarge = TextStyle(
        fontWeight = FontWeight.Medium,
        fontSize = 17.sp,
    ),
    bodyMedium = TextStyle(
        fontSize = 15.sp,
    ),
    bodySmall = TextStyle(
        fontSize = 13.sp,
    ),
    labelMedium = TextStyle(
        fontSize = 12.sp,
    ),
    labelSmall = TextStyle(
        fontWeight = FontWeight.Medium,
        fontSize = 11.sp,
    ),
)

// ── Japanese Paper (和紙) names ────────────────────────────────────
// Aliases of the semantic colors below.

val Washi: Color @Composable get() = Canvas

val WashiCard: Color @Composable get() = Paper

/**
 * Resolves to onPrimary: white in light mode and a near-black brown in dark mode, the contrasting
 * color for content drawn on Seal, which is primary.
 */
val WashiBright: Color @Composable get() = AccentInk

val Sumi: Color @Composable get() = Ink

val SumiSoft: Color @Composable get() = InkSubtle

/**
 * Same color as SumiSoft, because both chain to onSurfaceVariant.
 */
val FuriganaInk: Color @Composable get() = InkSubtle

/**
 * A plain constant rather than a composable getter, so it stays the dark background color in both
 * themes and can be read outside composition.
 */
val Night = Color(0xFF17191D)

/** Fixed deep blue for text buttons on dialogs; it does not switch with the theme. */
val DeepBlue = Color(0xFF1D3FA0)

val Vermillion: Color @Composable get() = Seal

/**
 * Ochre has no slot in either scheme, so Gold and tungsten exist only through these accessors.
 */
val Gold: Color @Composable get() = Ochre

val Sage: Color @Composable get() = Matcha

/** Warm lamp amber for spoken-practice prompts. */
val tungsten: Color @Composable get() = Ochre

// ── Design-system semantic color helpers ───────────────────────────
// Surface hierarchy, text and edge lines.

/** 画面背景 */
val Canvas: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF17191D) else Color(0xFFF8F9FB)

/** カード・主面 */
val Paper: Color @Composable get() = MaterialTheme.colorScheme.surface

/** 本文の文字色 */
val Ink: Color @Composable get() = MaterialTheme.colorScheme.onSurface

/** 補足の文字色 */
val InkSubtle: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

/** カード面との差分を示す薄いボーダー */
val Edge: Color @Composable get() = if (isSystemInDarkTheme()) Color(0x1AFFFFFF) else Color(0x14000000)

/** 極小の縁影 */
val PaperShadow: Color @Composable get() = if (isSystemInDarkTheme()) Color(0x66000000) else Color(0x0A000000)

// Accent role colors.
val Seal: Color @Composable get() = MaterialTheme.colorScheme.primary

/**
 * Because this reads onPrimary, it follows whichever scheme NoryokudoTheme installed, unlike the
 * literal-valued helpers below.
 */
val AccentInk: Color @Composable get() = MaterialTheme.colorScheme.onPrimary

val Action: Color @Composable get() = MaterialTheme.colorScheme.secondary

/**
 * Picks by the system setting rather than by the active scheme. With darkTheme = false on a dark
 * device, it returns 0xFFF2A098 while the scheme's error is 0xFFBA1A1A.
 */
val Sakura: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFFF2A098) else Color(0xFFBA1A1A)

/**
 * The dark branch is a lighter amber than the light branch, keeping contrast against the dark
 * surfaces.
 */
val Ochre: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFFF6AD46) else Color(0xFFD97706)

val Matcha: Color @Composable get() = if (isSystemInDarkTheme()) Color(0xFF43C898) else Color(0xFF059669)

/**
 * darkTheme defaults to the system setting. Passing an explicit value switches only the Material
 * scheme and the accessors derived from it, not Canvas, Edge, PaperShadow, Sakura, Ochre or
 * Matcha.
 */
@Composable
fun NoryokudoTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Corner radii come from NKRadius, mapping its control, card and modal sizes onto Material's
    // small, medium and large shapes.
    MaterialTheme(
        colorScheme = if (darkTheme) Dark else Light,
        shapes = Shapes(
            small = RoundedCornerShape(NKRadius.control),  // チップ・小部品
            medium = RoundedCornerShape(NKRadius.card),    // カード
            large = RoundedCornerShape(NKRadius.modal)     // モーダル
        ),
        typography = NKTypography,
        content = content
    )
}
