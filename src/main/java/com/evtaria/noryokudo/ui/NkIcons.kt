/*
 * Gives the screens one place to pick icons by role instead of by Material glyph name, so changing
 * the glyph for a role means editing one property here. Each entry is an ImageVector from the
 * rounded Material set or its auto-mirrored rounded variant, or an alias of another entry. NkIcons
 * is a Kotlin object, so every property is initialized together, top to bottom, the first time any
 * member is read. Some roles share one glyph, so editing a shared source or duplicate may need a
 * matching edit elsewhere.
 */
package com.evtaria.noryokudo.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.automirrored.rounded.Chat
import androidx.compose.material.icons.automirrored.rounded.LibraryBooks
import androidx.compose.material.icons.automirrored.rounded.MenuBook
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.Adjust
import androidx.compose.material.icons.rounded.Autorenew
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Circle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DocumentScanner
import androidx.compose.material.icons.rounded.Draw
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.material.icons.rounded.FactCheck
import androidx.compose.material.icons.rounded.FastForward
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Flip
import androidx.compose.material.icons.rounded.Gesture
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.Hearing
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.MedicalServices
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MilitaryTech
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Sell
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material.icons.rounded.Style
import androidx.compose.material.icons.rounded.SyncAlt
import androidx.compose.material.icons.rounded.Timer
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material.icons.rounded.Waves
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * App icons named by meaning, each mapped to a rounded Material icon.
 */
object NkIcons {
    // Navigation.
    val study: ImageVector = Icons.Rounded.Style
    val skim: ImageVector = Icons.Rounded.FastForward
    val course: ImageVector = Icons.Rounded.Map
    val exam: ImageVector = Icons.Rounded.FactCheck
    val progress: ImageVector = Icons.Rounded.BarChart
    /**
     * Taken from the AutoMirrored set, so the book glyph is drawn flipped horizontally when the
     * layout direction is right-to-left. Entries from the plain Rounded set keep one orientation
     * in every layout direction.
     */
    val dictionary: ImageVector = Icons.AutoMirrored.Rounded.MenuBook
    val saved: ImageVector = Icons.Rounded.Bookmark
    /**
     * The same glyph as books further down. The two properties are set separately, so changing one
     * does not change the other. A screen that shows both roles side by side would show identical
     * icons.
     */
    val reader: ImageVector = Icons.AutoMirrored.Rounded.LibraryBooks
    val comprehension: ImageVector = Icons.Rounded.Hearing
    val dialogue: ImageVector = Icons.AutoMirrored.Rounded.Chat
    val pronunciation: ImageVector = Icons.Rounded.Mic
    val writer: ImageVector = Icons.Rounded.Draw
    val worksheet: ImageVector = Icons.Rounded.EditNote
    val games: ImageVector = Icons.Rounded.SportsEsports
    val settings: ImageVector = Icons.Rounded.Settings
    val more: ImageVector = Icons.Rounded.MoreHoriz

    // Reader / player controls.
    val play: ImageVector = Icons.Rounded.PlayArrow
    val pause: ImageVector = Icons.Rounded.Pause
    /**
     * Auto-mirrored, as is mute below, so the speaker glyph flips in right-to-left layouts. Both
     * properties come from the same family, so they stay consistent when toggled in place.
     */
    val speak: ImageVector = Icons.AutoMirrored.Rounded.VolumeUp
    val mute: ImageVector = Icons.AutoMirrored.Rounded.VolumeOff
    /**
     * Not a separate icon but a second name for speak, holding the same ImageVector instance. It
     * reads speak during object initialization, which runs in declaration order, so keep it below
     * speak. Changing speak's glyph also changes every place that uses volume.
     */
    val volume: ImageVector = speak
    val next: ImageVector = Icons.Rounded.SkipNext
    val prev: ImageVector = Icons.Rounded.SkipPrevious
    val repeat: ImageVector = Icons.Rounded.Repeat
    /**
     * Auto-mirrored like forward below, so in a right-to-left layout back points right and forward
     * points left. This keeps each arrow pointing the way the reading direction implies.
     */
    val back: ImageVector = Icons.AutoMirrored.Rounded.ArrowBack
    val forward: ImageVector = Icons.AutoMirrored.Rounded.ArrowForward
    val close: ImageVector = Icons.Rounded.Close
    val check: ImageVector = Icons.Rounded.Check
    val checkCircle: ImageVector = Icons.Rounded.CheckCircle
    val warning: ImageVector = Icons.Rounded.WarningAmber
    val lightbulb: ImageVector = Icons.Rounded.Lightbulb
    val timer: ImageVector = Icons.Rounded.Timer
    val search: ImageVector = Icons.Rounded.Search
    val link: ImageVector = Icons.Rounded.Link
    val lock: ImageVector = Icons.Rounded.Lock
    val show: ImageVector = Icons.Rounded.Visibility
    val hide: ImageVector = Icons.Rounded.VisibilityOff
    val scan: ImageVector = Icons.Rounded.DocumentScanner
    val refresh: ImageVector = Icons.Rounded.Autorenew
    /**
     * The names from here down describe study features while the glyphs are generic Material
     * shapes. Callers use the property name, so any glyph can be swapped without touching call
     * sites.
     */
    val conjugation: ImageVector = Icons.Rounded.SyncAlt
    val patterns: ImageVector = Icons.Rounded.Extension
    val kana: ImageVector = Icons.Rounded.Translate
    val diagnostic: ImageVector = Icons.Rounded.MedicalServices
    val passive: ImageVector = Icons.Rounded.Waves
    val print: ImageVector = Icons.Rounded.Print

    // Profile, shop and battle.
    val key: ImageVector = Icons.Rounded.Key
    /**
     * The grouping comment above only orders the file; these are ordinary properties of the same
     * object, with the same initialization and access as the ones above.
     */
    val phone: ImageVector = Icons.Rounded.Smartphone
    val person: ImageVector = Icons.Rounded.Person
    val shield: ImageVector = Icons.Rounded.Shield
    val trophy: ImageVector = Icons.Rounded.EmojiEvents
    val bolt: ImageVector = Icons.Rounded.Bolt
    val label: ImageVector = Icons.Rounded.Sell
    val battle: ImageVector = Icons.Rounded.MilitaryTech
    val target: ImageVector = Icons.Rounded.Adjust
    val circle: ImageVector = Icons.Rounded.Circle
    /**
     * Repeats the LibraryBooks glyph already used by reader, but as an independent property, so
     * each can be repointed alone.
     */
    val books: ImageVector = Icons.AutoMirrored.Rounded.LibraryBooks
    val crown: ImageVector = Icons.Rounded.WorkspacePremium
    val speed: ImageVector = Icons.Rounded.Speed
    /**
     * Headphones is a separate glyph from the speaker icons used by speak and volume. Changing
     * those does not affect this one.
     */
    val headphones: ImageVector = Icons.Rounded.Headphones
    val flip: ImageVector = Icons.Rounded.Flip
    val handwriting: ImageVector = Icons.Rounded.Gesture
    val edit: ImageVector = Icons.Rounded.Edit
    /**
     * The last entry. A new icon added here is initialized with the rest on first access to the
     * object.
     */
    val favorite: ImageVector = Icons.Rounded.Favorite
}
