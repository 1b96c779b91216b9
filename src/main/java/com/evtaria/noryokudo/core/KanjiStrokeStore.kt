package com.evtaria.noryokudo.core

import android.graphics.Matrix
import android.graphics.Path
import android.graphics.PathMeasure
import androidx.core.graphics.PathParser
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Dữ liệu nét chữ Hán tải qua npm jsdelivr. Nguồn hanzi-writer-data-jp (+ fallback
 * hanzi-writer-data 2.0). Toạ độ nét (y-lên) ➜ ta lật y rồi đưa vào Path ở không gian canvas.
 */
object KanjiStrokeStore {

    data class KanjiStrokeData(val strokeDs: List<String>, val medians: List<List<Pair<Float, Float>>>, val strokeCount: Int)

    private val cache = ConcurrentHashMap<String, KanjiStrokeData>()
    private val client = OkHttpClient()
    private const val SPACE = 1024f
    const val FLIP_Y = 900f          // trục lật y: toạ độ dữ liệu (y-lên) ↔ canvas (y-xuống)
    /** Gốc tải các gói npm dữ liệu nét (CDN mặc định; trỏ được về máy này). */
    var cdnBase = "https://cdn.jsdelivr.net/npm"

    /**
     * Only successful lookups are cached, so a null result is retried on the next call; concurrent
     * first calls may each fetch.
     */
    suspend fun strokes(ch: String): KanjiStrokeData? {
        cache[ch]?.let { return it }
        val r = fetch(ch) ?: return null
        cache[ch] = r
        return r
    }

    private suspend fun fetch(ch: String): KanjiStrokeData? = withContext(Dispatchers.IO) {
        val enc = URLEncoder.encode(ch, "UTF-8")
        for (u in listOf(
            "$cdnBase/hanzi-writer-data-jp@0/$enc.json",
            "$cdnBase/hanzi-writer-data@2.0/$enc.json",
        )) {
            // Any exception, non-200 status or unparsable body falls through to the next source;
            // null after both fail.
            runCatching {
                client.newCall(Request.Builder().url(u).header("User-Agent", "Noryokudo-Android/1.0").build())
                    .execute().use { if (it.code == 200) it.body?.string()?.let { s -> parse(s) } else null }
            }.getOrNull()?.let { return@withContext it }
        }
        null
    }

    internal fun parse(json: String): KanjiStrokeData? {
        val obj = NoryokudoApi.json.parseToJsonElement(json).jsonObject
        val sd = obj["strokes"]?.jsonArray?.map { it.jsonPrimitive.content }?.takeIf { it.isNotEmpty() } ?: return null
        val meds = (obj["medians"] as? JsonArray)?.map { m ->
            m.jsonArray.mapNotNull { p -> val a = p.jsonArray; if (a.size >= 2) a[0].jsonPrimitive.double.toFloat() to (FLIP_Y - a[1].jsonPrimitive.double.toFloat()) else null }
        } ?: emptyList()
        // Medians are kept only when index-aligned with strokes, otherwise dropped entirely.
        return KanjiStrokeData(sd, if (meds.size == sd.size) meds else emptyList(), sd.size)
    }

    /** Path (trong không gian CANVAS sau lật y) của một nét `d`. */
    fun pathOf(d: String): Path {
        val p = PathParser.createPathFromPathData(d) ?: Path()
        // Scale first, then translate: y' = 900 - y, so y=900 maps to 0 and y=0 to 900.
        val m = Matrix(); m.setScale(1f, -1f); m.postTranslate(0f, FLIP_Y)
        p.transform(m)
        return p
    }

    /** Xấp xỉ một nét `d` thành điểm đều (px không gian canvas) — dùng cho hit-test vẽ. */
    fun polyline(d: String, stepPx: Float = 6f): List<Pair<Float, Float>> {
        val pm = PathMeasure(pathOf(d), false)
        val out = ArrayList<Pair<Float, Float>>(); val pos = FloatArray(2)
        do {
            val len = pm.length
            var t = 0f
            while (t <= len) { pm.getPosTan(t, pos, null); out.add(pos[0] to pos[1]); t += stepPx }
            // The contour end is always added, even when it duplicates the last sample: length 12
            // with step 6 yields 0, 6, 12, 12.
            pm.getPosTan(len, pos, null); out.add(pos[0] to pos[1])
        } while (pm.nextContour())
        return out
    }
}
