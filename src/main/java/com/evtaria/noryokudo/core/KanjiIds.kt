package com.evtaria.noryokudo.core

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * IDS decomposition for the compose tree. Reads `kanji_ids.json` (glyph → IDS string)
 * from the assets. Format per glyph:
 *   - 1 char → leaf (itself a single glyph, no IDS operator)
 *   - `"⿰木木"` → decomposes into 木 + 木 (arity 2)
 *   - `"⿱艹学"` → 艹 over 学 (arity 2)
 *   - `"⿴囗木"` → 木 inside 囗 (arity 2)
 *   - 3-operand ops ⿲/⿳ → "left │ middle │ right" horizontally or vertically (arity 3)
 */
object KanjiIds {
    @Volatile private var map: Map<String, String>? = null

    // IDS operator characters (U+2FF0..U+2FFB). ⿲⿳ take three operands, the
    // others two. Any other character is treated as a plain glyph.
    private val OPS_2 = setOf('⿰', '⿱', '⿴', '⿵', '⿶', '⿷', '⿸', '⿹', '⿺', '⿻')
    private val OPS_3 = setOf('⿲', '⿳')

    suspend fun load(context: Context): Map<String, String> {
        map?.let { return it }
        return withContext(Dispatchers.IO) {
            // Rechecked on the IO thread because a concurrent caller may have filled the map
            // meanwhile. Any read or parse failure, or a non-primitive value, yields an empty map
            // that is cached, so later calls never retry.
            map ?: runCatching {
                val text = context.assets.open("kanji_ids.json")
                    .bufferedReader().use { it.readText() }
                val obj = Json.parseToJsonElement(text).jsonObject
                buildMap { for ((k, v) in obj) put(k, v.jsonPrimitive.content) }
            }.getOrDefault(emptyMap()).also { map = it }
        }
    }

    private fun isOp(cp: Int) = cp < 0x10000 && (cp.toChar() in OPS_2 || cp.toChar() in OPS_3)
    private fun arity(cp: Int) = if (cp.toChar() in OPS_3) 3 else 2

    /**
     * Returns [operand, nextIndex] for the single IDS expression starting at [i]:
     * either one plain character (itself a leaf-like operand) or an operator
     * subtree whose own operands are expanded recursively, so the returned slice
     * is always one self-contained expression, never a dangling fragment.
     */
    private fun operandAt(s: String, i: Int): Pair<String, Int> {
        // Past the end it returns an empty operand, so a truncated IDS ends the walk instead of
        // throwing.
        if (i >= s.length) return "" to s.length
        val cp = s.codePointAt(i)
        // Works on code points, not chars, so a glyph outside the BMP stays one operand spanning
        // two chars.
        val len = Character.charCount(cp)
        var end = i + len
        return if (!isOp(cp)) String(Character.toChars(cp)) to end
        else {
            repeat(arity(cp)) {
                val (_, next) = operandAt(s, end)
                end = next
            }
            // For example, operandAt("⿱艹木", 0) returns the whole "⿱艹木" with end 3.
            s.substring(i, end) to end
        }
    }

    // First base character reachable in [operand] — a subtree's own leftmost
    // leaf, regardless of how nested its operators are. Operators carry no base
    // glyph, so they're skipped.
    private fun headChar(operand: String): String? {
        var i = 0
        while (i < operand.length) {
            val cp = operand.codePointAt(i)
            i += Character.charCount(cp)
            if (!isOp(cp)) return String(Character.toChars(cp))
        }
        return null
    }

    /**
     * Top-level direct components of [ids]: each operand is represented by its
     * own leftmost base glyph (see [headChar]). Not a lossless representation of
     * deep nesting — e.g. ⿸㇒⿱艹木 yields ["㇒", "艹"].
     */
    fun children(ids: String): List<String> {
        if (ids.isEmpty()) return emptyList()
        val cp = ids.codePointAt(0)
        if (!isOp(cp)) return emptyList() // itself a leaf — no further split
        val n = arity(cp)
        val out = mutableListOf<String>()
        var i = Character.charCount(cp)
        // Stops after arity operands, and any trailing characters are ignored. An operand with no
        // base glyph, as when the string is cut short, is dropped, so the list can be shorter than
        // the arity.
        while (i < ids.length && out.size < n) {
            val (operand, next) = operandAt(ids, i)
            i = next
            // For example, "⿰木⿱艹木" yields ["木", "艹"].
            headChar(operand)?.let { out.add(it) }
        }
        return out
    }
}
