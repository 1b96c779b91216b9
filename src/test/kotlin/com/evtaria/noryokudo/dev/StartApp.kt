package com.evtaria.noryokudo.dev

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.evtaria.noryokudo.MainActivity
import com.evtaria.noryokudo.server.StubServer
import java.io.File
import java.net.URL
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The start command (README): Robolectric, the host here, launches MainActivity through NoryokudoApp
 * against the server in stubs/, prints the screen's text, writes a PNG, then carries out a user's steps
 * from the file -Dsteps names, else from standard input as each line is typed, one a line: `tap TEXT` (the last
 * node with that text, surrounding spaces aside, or content description), `type FIELD-LABEL TEXT` (the field then
 * holds just TEXT), `back`, `wait`, `shot NAME`; the screen is printed after each. Not a test: main() below runs it.
 */
@RunWith(RobolectricTestRunner::class)
// 320dp wide: wider, a dialog's text field never lets Compose idle under Robolectric (as in the tests).
@Config(qualifiers = "w320dp-h891dp")
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val outDir = File(System.getProperty("screens.dir", "target/screens")).apply { mkdirs() }

    @Test fun start() {
        settle()
        show("start")
        val steps = System.getProperty("steps")?.takeIf { it.isNotBlank() }?.let { File(it).readLines().asSequence() } ?: generateSequence(::readLine)
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val (cmd, arg) = line.split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (cmd) {
                "tap" -> rule.onAllNodes(hasTrimmedText(arg) or hasContentDescription(arg)).onLast().also { runCatching { it.performScrollTo() } }.performClick()
                "type" -> type(arg)
                "back" -> rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "wait" -> Unit
                "shot" -> { settle(); shot(arg) }
                else -> println("unknown step: $line")
            }
            settle()
            if (cmd != "shot") show(null)
        }
    }

    /** A node whose text, its surrounding spaces left out, is [text]. */
    private fun hasTrimmedText(text: String) = SemanticsMatcher("text '$text'") { node ->
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText))).any { it.text.trim() == text }
    }

    /** The longest leading words that name a text field are its label; the rest is typed into it. */
    private fun type(arg: String) {
        val words = arg.split(" ")
        for (i in words.size - 1 downTo 1) {
            val field = rule.onAllNodes(hasSetTextAction() and hasText(words.take(i).joinToString(" ")))
            if (field.fetchSemanticsNodes().isNotEmpty()) return field.onFirst().performTextReplacement(words.drop(i).joinToString(" "))
        }
        println("no field for: $arg")
    }

    /** Lets network replies and animations land: the 1.5 s waited pass for the app too (Compose's clock, the main looper), a slice at a time. */
    private fun settle() {
        repeat(50) {
            Thread.sleep(30)
            rule.mainClock.advanceTimeBy(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30))
        }
        rule.waitForIdle()
    }

    private fun show(shotName: String?) {
        println("=== screen ===")
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { print(it, "") }
        shotName?.let(::shot)
    }

    private fun print(node: SemanticsNode, indent: String) {
        val text = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" },
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
        ).joinToString(" ")
        if (text.isNotBlank()) println(indent + text)
        node.children.forEach { print(it, if (text.isNotBlank()) "$indent  " else indent) }
    }

    /** Every window (the activity and its dialogs) drawn where a user sees it, as NAME.png. */
    private fun shot(name: String) {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        @Suppress("UNCHECKED_CAST")
        val roots = wmg.getDeclaredField("mViews").apply { isAccessible = true }
            .get(wmg.getMethod("getInstance").invoke(null)) as List<View>
        val first = roots.first()
        val screen = Bitmap.createBitmap(first.width, first.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(screen)
        val loc = IntArray(2)
        roots.forEach { root ->
            val lp = root.layoutParams as? WindowManager.LayoutParams
            if (lp != null && lp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((lp.dimAmount * 255).toInt(), 0, 0, 0))
            root.getLocationOnScreen(loc)
            // Robolectric does not place smaller windows: centre them, as a dialog is.
            if (loc[0] == 0 && loc[1] == 0 && root !== first) { loc[0] = (first.width - root.width) / 2; loc[1] = (first.height - root.height) / 2 }
            canvas.save(); canvas.translate(loc[0].toFloat(), loc[1].toFloat()); root.draw(canvas); canvas.restore()
        }
        val f = File(outDir, "$name.png")
        f.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${f.absolutePath}")
    }
}

/** Starts the server in stubs/ unless one answers on -Dport (8085), then the app. */
fun main() {
    val port = System.getProperty("port", "8085").toInt()
    val up = runCatching { URL("http://127.0.0.1:$port/api/v1/health").readText() }.isSuccess
    if (!up) StubServer.start(port)
    System.setProperty("noryokudo.server", "http://127.0.0.1:$port")
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    if (!up) StubServer.stop()
    kotlin.system.exitProcess(if (result.wasSuccessful()) 0 else 1)
}
