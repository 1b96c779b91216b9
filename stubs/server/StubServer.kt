// Stand-in for the Noryokudo backend, which cannot be had here: a small working server on the JDK's
// HttpServer. It answers every /api/v1/ call that core/NoryokudoApi makes, over the seed data in
// stubs/server/seed.json, keeps accounts, sessions, codes, saved items, wrong answers, account state
// and card states in memory, serves one plain placeholder PNG under /assets/ and the stroke-data npm
// packages (npm install --prefix stubs/server) under /npm/. No VIP key exists: every voucher and every
// purchase token is refused.
//
// Seed keys: course {id, lv, title, desc, lessons}; lesson {no, title, desc, review, vocab, kanji,
// grammar, rd{t, ja, vi}}; vocab {id, e(xpression), r(eading), hv, vi, en, pos, xj/xv (example)};
// kanji {ch, st(rokes), on, kun, hv, vi, en, rad, mn, parts[[char, han viet, meaning, position,
// radical id, ja name]]}; grammar {id, p(attern), r, vi, en, x (explanation), f(ormula), eg[[ja, vi]]};
// exam {lv, q, o, a (1-based)}; readings, listening, conversations, roots (diagnostic bottlenecks).
package com.evtaria.noryokudo.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import javax.imageio.ImageIO
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object StubServer {
    /** Folder holding seed.json and node_modules/ (Maven runs from the project root). */
    var dir = File(System.getProperty("stub.dir") ?: "stubs/server")
    /** How long a session token lives after sign-in (checked on every call). */
    var sessionTtl: Duration = Duration.ofDays(30)
    /** Content reports received, oldest first. */
    val reports: List<JsonObject> get() = st.reports
    var verbose = false

    private var http: HttpServer? = null
    private var st = State()
    private lateinit var seed: Seed

    /** Starts on 127.0.0.1 with fresh state; port 0 takes a free one. Returns the bound port. */
    @Synchronized fun start(port: Int = 8085): Int {
        stop()
        seed = Seed(Json.parseToJsonElement(File(dir, "seed.json").readText()).jsonObject)
        st = State()
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        http = s
        return s.address.port
    }

    @Synchronized fun stop() { http?.stop(0); http = null }

    @JvmStatic fun main(args: Array<String>) {
        verbose = true
        val port = start(args.firstOrNull()?.toInt() ?: System.getProperty("port")?.toIntOrNull() ?: 8085)
        println("Noryokudo stub server: http://127.0.0.1:$port/api/v1 (strokes under /npm)")
        Thread.currentThread().join()
    }

    // ── HTTP ────────────────────────────────────────────────────────────────

    private class Fail(val code: Int, val key: String, msg: String, val extra: Map<String, Any?>) : Exception(msg)
    private fun fail(code: Int, key: String, msg: String, extra: Map<String, Any?> = emptyMap()): Nothing = throw Fail(code, key, msg, extra)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val (code, type, bytes) = try {
            when {
                path.startsWith("/api/v1/") -> {
                    val segs = path.removePrefix("/api/v1/").split("/").filter { it.isNotEmpty() }
                        .map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
                    val q = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
                        .associate { p -> p.split("=", limit = 2).map { URLDecoder.decode(it, "UTF-8") }.let { it[0] to it[1] } }
                    val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                    val body = if (raw.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(raw).jsonObject
                    val out = synchronized(this) { Api(ex, q, body).route(ex.requestMethod, segs) }
                    Triple(200, "application/json; charset=utf-8", el(out).toString().toByteArray())
                }
                path.startsWith("/assets/") && path.endsWith(".png") -> Triple(200, "image/png", png)
                path.startsWith("/npm/") -> strokeFile(path.removePrefix("/npm/"))
                else -> fail(404, "not_found", "Không tìm thấy")
            }
        } catch (e: Fail) {
            Triple(e.code, "application/json; charset=utf-8", el(mapOf("status" to e.code, "error" to e.key, "message" to e.message) + e.extra).toString().toByteArray())
        } catch (e: Exception) {
            Triple(400, "application/json; charset=utf-8", obj("status" to 400, "error" to "bad_request", "message" to (e.message ?: "Yêu cầu không hợp lệ")).toString().toByteArray())
        }
        if (verbose) println("${ex.requestMethod} ${ex.requestURI} -> $code")
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** "<package>@<version>/<char>.json" from node_modules; the version is the one installed. */
    private fun strokeFile(rest: String): Triple<Int, String, ByteArray> {
        val (pkg, name) = rest.split("/", limit = 2).takeIf { it.size == 2 } ?: fail(404, "not_found", rest)
        val p = pkg.substringBefore("@")
        val file = URLDecoder.decode(name.replace("+", "%2B"), "UTF-8")
            .takeIf { p in setOf("hanzi-writer-data-jp", "hanzi-writer-data") && "/" !in it }?.let { File(dir, "node_modules/$p/$it") }
        if (file?.isFile != true) fail(404, "not_found", rest)
        return Triple(200, "application/json; charset=utf-8", file.readBytes())
    }

    private val png: ByteArray by lazy {
        val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = Color(0xF4, 0xEE, 0xE1); fillRect(0, 0, 64, 64); dispose() }
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    // ── JSON helpers ────────────────────────────────────────────────────────

    private fun el(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Instant -> JsonPrimitive(v.toString())
        is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to el(it.value) })
        is Iterable<*> -> JsonArray(v.map(::el))
        else -> JsonPrimitive(v.toString())
    }
    private fun obj(vararg p: Pair<String, Any?>) = JsonObject(p.associate { it.first to el(it.second) })
    private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull ?: ""
    private fun JsonObject.opt(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.i(k: String) = (this[k] as? JsonPrimitive)?.intOrNull ?: 0
    private fun JsonObject.arr(k: String) = this[k] as? JsonArray ?: JsonArray(emptyList())
    private fun JsonObject.objs(k: String) = arr(k).map { it.jsonObject }
    private fun JsonObject.strs(k: String) = arr(k).map { it.jsonPrimitive.content }

    // ── Seed: lessons, dictionary, derived content ──────────────────────────

    private class Lesson(val course: JsonObject, val o: JsonObject, val vocab: List<JsonObject>, val kanji: List<JsonObject>, val grammar: List<JsonObject>)

    private class Seed(val root: JsonObject) {
        val courses = root.objs("courses")
        val lessons = LinkedHashMap<String, List<Lesson>>()
        val vocab = ArrayList<JsonObject>(); val kanji = ArrayList<JsonObject>(); val grammar = ArrayList<JsonObject>()
        val lessonOf = HashMap<Int, JsonObject>()

        init {
            for (c in courses) {
                val lv = c.s("lv")
                var since = ArrayList<Lesson>()
                lessons[c.s("id")] = c.objs("lessons").map { l ->
                    fun tag(k: String) = l.objs(k).map { JsonObject(it + ("lv" to JsonPrimitive(lv))) }
                    if (l["review"]?.jsonPrimitive?.booleanOrNull == true) {
                        // A review block holds what the lessons since the previous block taught.
                        Lesson(c, l, since.flatMap { it.vocab }, since.flatMap { it.kanji }, since.flatMap { it.grammar }).also { since = ArrayList() }
                    } else Lesson(c, l, tag("vocab"), tag("kanji"), tag("grammar")).also {
                        since += it; vocab += it.vocab; kanji += it.kanji; grammar += it.grammar
                        it.grammar.forEach { g -> lessonOf[g.i("id")] = l }
                    }
                }
            }
        }

        fun kanjiByCh(ch: String) = kanji.firstOrNull { it.s("ch") == ch }
        fun related(ch: String) = vocab.filter { ch in it.s("e") }.take(6).map {
            obj("expression" to it.s("e"), "reading" to it.s("r"), "han_viet" to it.s("hv"), "meaning" to it.s("vi"), "level" to it.s("lv"))
        }
        fun img(kind: String, key: String) = "/assets/$kind/$key.png"

        fun vocabDto(v: JsonObject, examples: Boolean) = obj(
            "id" to v.i("id"), "expression" to v.s("e"), "reading" to v.s("r"), "han_viet" to v.s("hv").ifEmpty { null },
            "gloss_vi" to listOf(v.s("vi")), "gloss_en" to listOf(v.s("en")), "gloss_i18n" to mapOf("vi" to v.s("vi"), "en" to v.s("en")),
            "levels" to listOf(v.s("lv")), "pos" to v.arr("pos"), "mnemonic_vi" to v.opt("mn"),
            "image_urls" to listOf(img("vocab", "v-${v.i("id")}")),
            "ex_ja" to (if (examples) v.s("xj") else ""), "ex_vi" to (if (examples) v.s("xv") else ""))
        fun lessonVocab(v: JsonObject) = obj(
            "id" to "v-${v.i("id")}", "expr" to v.s("e"), "reading" to v.s("r"), "hv" to v.s("hv"), "meaning" to v.s("vi"),
            "ex_ja" to v.s("xj"), "ex_vi" to v.s("xv"), "mnemonic" to v.opt("mn"), "image_url" to img("vocab", "v-${v.i("id")}"), "pos" to v.arr("pos"))

        fun parts(k: JsonObject) = k.arr("parts").map { it.jsonArray.map { p -> p.jsonPrimitive } }
        fun kanjiDto(k: JsonObject) = obj(
            "ch" to k.s("ch"), "level" to k.s("lv"), "strokes" to k.i("st"), "on_readings" to k.arr("on"), "kun_readings" to k.arr("kun"),
            "han_viet" to k.arr("hv"), "meanings_vi" to k.arr("vi"), "meanings_en" to k.arr("en"),
            "gloss_i18n" to mapOf("vi" to k.strs("vi").joinToString(", "), "en" to k.strs("en").joinToString(", ")),
            "radicals" to (listOf(k.s("rad")) + parts(k).map { it[0].content }).distinct(),
            "structure_formula" to parts(k).takeIf { it.isNotEmpty() }?.joinToString(" + ") { it[0].content },
            "mnemonic_vi" to k.opt("mn"),
            "radical_breakdown_json" to parts(k).takeIf { it.isNotEmpty() }?.let { ps ->
                el(ps.map { p -> mapOf("char" to p[0], "han_viet" to p[1], "meaning_vi" to p[2], "position" to p[3],
                    "radical_id" to p[4].intOrNull?.takeIf { it > 0 }, "is_standard_radical" to ((p[4].intOrNull ?: 0) > 0), "ja_name" to p[5]) }).toString()
            },
            "related_words" to related(k.s("ch")), "image_url" to img("kanji", k.s("ch")))
        fun lessonKanji(k: JsonObject) = obj(
            "ch" to k.s("ch"), "hv" to k.strs("hv").joinToString(" "), "on" to k.strs("on").joinToString("、"),
            "kun" to k.strs("kun").joinToString("、"), "strokes" to k.i("st"), "radical" to k.s("rad"),
            "meaning" to k.strs("vi").joinToString(", "), "mnemonic" to k.s("mn"), "image_url" to img("kanji", k.s("ch")),
            "related_words" to related(k.s("ch")))

        fun grammarDto(g: JsonObject) = obj(
            "id" to g.i("id"), "pattern" to g.s("p"), "meaning_en" to g.s("en"), "explanation_vi" to g.s("x"),
            "gloss_i18n" to mapOf("vi" to g.s("vi"), "en" to g.s("en")), "level" to g.s("lv"))
        fun lessonGrammar(g: JsonObject) = obj(
            "id" to "g-${g.i("id")}", "pattern" to g.s("p"), "meaning" to g.s("vi"), "usage" to g.s("x"), "formula" to g.s("f"),
            "examples" to g.arr("eg").map { val e = it.jsonArray; mapOf("ja" to e[0], "vi" to e[1]) },
            "mnemonic" to g.opt("mn"), "reading" to g.opt("r"))

        fun counts(l: Lesson) = arrayOf("vocab_count" to l.vocab.size, "kanji_count" to l.kanji.size, "grammar_count" to l.grammar.size)
        fun isReview(l: Lesson) = l.o["review"]?.jsonPrimitive?.booleanOrNull == true

        /** Multiple choice: the right option among up to three others from the same level first. */
        fun <T> choices(right: T, pool: List<T>, seed: Int): Pair<List<T>, Int> {
            val opts = (listOf(right) + pool.filter { it != right }.distinct().shuffled(Random(seed)).take(3))
                .shuffled(Random(seed * 31 + 7))
            return opts to opts.indexOf(right)
        }
        fun levelFirst(lv: String, f: (JsonObject) -> String?) =
            (vocab.filter { it.s("lv") == lv } + vocab.filter { it.s("lv") != lv }).mapNotNull(f).distinct()

        fun quiz(l: Lesson) = l.vocab.take(5).map { v ->
            val (o, c) = choices(v.s("vi"), levelFirst(v.s("lv")) { it.s("vi") }.take(8), v.i("id"))
            obj("q" to "「${v.s("e")}」 nghĩa là gì?", "options" to o, "correct" to c, "explain" to "${v.s("e")}（${v.s("r")}）: ${v.s("vi")}")
        } + l.grammar.take(2).map { g ->
            val pool = grammar.filter { it.s("lv") == g.s("lv") }.map { it.s("vi") } + grammar.map { it.s("vi") }
            val (o, c) = choices(g.s("vi"), pool.distinct().take(6), 1000 + g.i("id"))
            obj("q" to "Mẫu 「${g.s("p")}」 nghĩa là gì?", "options" to o, "correct" to c, "explain" to "${g.s("f")}: ${g.s("x")}")
        }

        fun workspace(l: Lesson) = obj(
            "course_id" to l.course.s("id"), "lesson_no" to l.o.i("no"), "title" to l.o.s("title"), "description_vi" to l.o.s("desc"),
            "is_review_block" to isReview(l), "vocab" to l.vocab.map(::lessonVocab), "kanji" to l.kanji.map(::lessonKanji),
            "grammar" to l.grammar.map(::lessonGrammar),
            "reading" to (l.o["rd"] as? JsonObject)?.let { mapOf("title" to it.s("t"), "passage_ja" to it.s("ja"), "passage_vi" to it.s("vi"), "audio_text" to it.s("ja")) },
            "quiz" to quiz(l))

        /** Exact expression/reading first, then prefix, then contained, then meaning matches. */
        fun search(items: List<JsonObject>, q: String, level: String?, limit: Int, keys: (JsonObject) -> List<String>, meanings: (JsonObject) -> List<String>): List<JsonObject> {
            val t = q.trim().lowercase()
            return items.filter { level == null || it.s("lv") == level }.mapNotNull { o ->
                val k = keys(o).filter { it.isNotEmpty() }.map { it.lowercase() }
                val rank = when {
                    t.isEmpty() || t in k -> 0
                    k.any { it.startsWith(t) } -> 1
                    k.any { t in it } -> 2
                    meanings(o).any { t in it.lowercase() } -> 3
                    else -> return@mapNotNull null
                }
                rank to o
            }.sortedBy { it.first }.take(limit.coerceIn(0, 200)).map { it.second }
        }

        fun hasKanji(s: String) = s.any { it.code in 0x4E00..0x9FFF }
        fun examPool(lv: String): Map<String, List<JsonObject>> {
            val vs = vocab.filter { it.s("lv") == lv }
            return mapOf(
                "kanji_reading" to vs.filter { hasKanji(it.s("e")) }.map { v ->
                    val (o, c) = choices(v.s("r"), levelFirst(lv) { w -> w.s("r").takeIf { hasKanji(w.s("e")) } }.take(8), v.i("id"))
                    question(100000 + v.i("id"), lv, "kanji_reading", "Chọn cách đọc đúng của từ", v.s("xj"), v.s("e"), o, c,
                        "「${v.s("e")}」 đọc là ${v.s("r")} — ${v.s("vi")}.", "vocab:v-${v.i("id")}")
                },
                "vocab_meaning" to vs.map { v ->
                    val (o, c) = choices(v.s("vi"), levelFirst(lv) { it.s("vi") }.take(8), v.i("id") + 500)
                    question(200000 + v.i("id"), lv, "vocab_meaning", "Chọn nghĩa đúng của từ", null, "${v.s("e")}（${v.s("r")}）", o, c,
                        "${v.s("e")}: ${v.s("vi")}.", "vocab:v-${v.i("id")}")
                },
                "grammar" to root.objs("exam").withIndex().filter { it.value.s("lv") == lv }.map { (i, e) ->
                    question(300000 + i, lv, "grammar", "Chọn từ thích hợp điền vào chỗ trống", null, e.s("q"), e.strs("o"), e.i("a") - 1, e.s("x"), null)
                },
            ).filterValues { it.isNotEmpty() }
        }
        val taskLabels = mapOf("kanji_reading" to "Cách đọc Kanji", "vocab_meaning" to "Nghĩa từ vựng", "grammar" to "Ngữ pháp")
        fun question(id: Int, lv: String, task: String, title: String, context: String?, q: String, o: List<String>, right: Int, expl: String, ref: String?) = obj(
            "id" to id, "level" to lv, "task" to task, "task_label" to taskLabels[task], "question_title" to title, "context_text" to context,
            "question" to q, "options" to o, "correct_answer" to right + 1, "explanation_vi" to expl, "key_ref" to ref)

        /** How many words of the seed a root reaches: written with it, or with a kanji built on it. */
        fun impact(root: String) = vocab.count { v ->
            v.s("e").any { c -> c.toString() == root || kanjiByCh(c.toString())?.let { k -> k.s("rad") == root || parts(k).any { it[0].content == root } } == true }
        }
    }

    // ── State ───────────────────────────────────────────────────────────────

    private class Device(val id: String, val name: String, val type: String, val os: String, var lastSeen: Instant)
    private class Session(val email: String, val deviceId: String, val deviceType: String, val created: Instant, var ended: String? = null)
    private class Card(val s: Double, val d: Double, val state: Int, val reps: Int, val lapses: Int, val due: Instant, val last: Instant?, val updated: Instant)
    private class Account(val id: Int, val email: String, var salt: String, var hash: String, var name: String, var level: String, val provider: String) {
        var avatar: String? = null; var theme: String? = null; var verified = false
        var vipUntil: Instant? = null
        val devices = LinkedHashMap<String, Device>()
        val cards = LinkedHashMap<String, Card>(); val deleted = LinkedHashMap<String, Instant>(); val seenLogs = HashSet<String>()
        val state = LinkedHashMap<String, Pair<JsonElement, Instant>>()
        var saved: JsonArray = JsonArray(emptyList()); var wrong: JsonArray = JsonArray(emptyList())
    }
    private class Code(val code: String, val expires: Instant)
    private class State {
        val accounts = LinkedHashMap<String, Account>()
        val sessions = HashMap<String, Session>()
        val codes = HashMap<String, Code>()
        val reports = ArrayList<JsonObject>()
        var nextId = 1
    }

    private val rnd = SecureRandom()
    private fun token() = ByteArray(24).also(rnd::nextBytes).joinToString("") { "%02x".format(it) }
    private fun hash(salt: String, pw: String) =
        MessageDigest.getInstance("SHA-256").digest((salt + pw).toByteArray()).joinToString("") { "%02x".format(it) }

    // ── FSRS scheduling of review logs into card states ─────────────────────

    // The app's own FSRS-5 scheduler (src/main/cpp/noryokudo.c), so a synced card keeps the day the app previewed.
    private val W = doubleArrayOf(0.40255, 1.18385, 3.173, 15.69105, 7.1949, 0.5345, 1.4604, 0.0046, 1.54575, 0.1192,
        1.01925, 1.9395, 0.11, 0.29605, 2.2698, 0.2315, 2.9898, 0.51655, 0.6621)

    private fun schedule(c: Card?, g: Int, at: Instant, now: Instant): Card {
        fun d0(r: Int) = (W[4] - exp(W[5] * (r - 1)) + 1).coerceIn(1.0, 10.0)
        val f = 19.0 / 81.0
        val (s, d) = if (c == null || c.reps == 0) W[g - 1] to d0(g) else {
            val t = Duration.between(c.last ?: at, at).toMinutes().coerceAtLeast(0) / 1440.0
            val r = (1 + f * t / c.s).pow(-0.5)
            val s = when {
                t < 1 -> c.s * exp(W[17] * (g - 3 + W[18]))     // same-day review
                g == 1 -> min(W[11] * c.d.pow(-W[12]) * ((c.s + 1).pow(W[13]) - 1) * exp(W[14] * (1 - r)), c.s / exp(W[17] * W[18]))
                else -> c.s * (1 + exp(W[8]) * (11 - c.d) * c.s.pow(-W[9]) * (exp(W[10] * (1 - r)) - 1) *
                    (if (g == 2) W[15] else 1.0) * (if (g == 4) W[16] else 1.0))
            }
            s.coerceIn(0.01, 36500.0) to (W[7] * d0(4) + (1 - W[7]) * (c.d - W[6] * (g - 3) * (10 - c.d) / 9)).coerceIn(1.0, 10.0)
        }
        val state = when { g > 1 -> 2; c == null || c.reps == 0 -> 1; else -> 3 }
        val days = if (g == 1) 0 else (s / f * (0.9.pow(-2.0) - 1)).roundToLong().coerceIn(1, 36500)
        return Card(s, d, state, (c?.reps ?: 0) + 1, (c?.lapses ?: 0) + if (g == 1 && c?.state == 2) 1 else 0, at.plus(Duration.ofDays(days)), at, now)
    }
    private fun cardDto(key: String, c: Card) = obj("item_key" to key, "stability" to c.s, "difficulty" to c.d, "fsrs_state" to c.state,
        "reps" to c.reps, "lapses" to c.lapses, "due_date" to c.due, "last_review" to c.last, "updated_at" to c.updated)

    // ── API ─────────────────────────────────────────────────────────────────

    private class Api(val ex: HttpExchange, val q: Map<String, String>, val b: JsonObject) {
        val now: Instant = Instant.now()
        val sd: Seed get() = seed

        fun route(m: String, p: List<String>): Any? = when ("$m ${p.joinToString("/")}") {
            "GET health" -> obj("status" to "ok")
            "POST auth/login" -> login()
            "POST auth/register" -> register()
            "POST auth/logout" -> own(b.s("email")).let { a ->
                endSessions(a) { it.deviceId == b.s("device_id") }.also { a.devices.remove(b.s("device_id")) }; ok("Đã đăng xuất")
            }
            "POST auth/send-code" -> account(b.s("email")).let { sendCode("verify", it.email, "Đã gửi mã xác thực") }
            "POST auth/verify-code" -> account(b.s("email")).let { checkCode("verify", it.email); it.verified = true; ok("Email đã được xác thực") }
            "POST auth/forgot-password" -> account(b.s("email")).let { sendCode("reset", it.email, "Đã gửi mã đặt lại mật khẩu") }
            "POST auth/reset-password" -> account(b.s("email")).let { a ->
                checkCode("reset", a.email); setPassword(a, b.s("new_password")); ok("Đã đặt lại mật khẩu")
            }
            "GET auth/vip-status" -> own(q["email"].orEmpty()).let { vip(it) }
            "POST auth/redeem-vip" -> own(b.s("email")).let { vip(it) + obj("success" to false, "message" to "Mã VIP không hợp lệ hoặc đã được sử dụng") }
            "POST auth/iap-verify" -> own(b.s("email")).let { fail(400, "purchase_unverified", "Không xác minh được giao dịch") }
            "POST user/password" -> own(b.s("email")).let { a ->
                if (hash(a.salt, b.s("old_password")) != a.hash) fail(401, "wrong_password", "Mật khẩu cũ không đúng")
                setPassword(a, b.s("new_password")); ok("Đã đổi mật khẩu")
            }
            "GET user/devices" -> own(q["email"].orEmpty()).devices.values.map { d ->
                obj("device_id" to d.id, "device_name" to d.name, "device_type" to d.type, "os_name" to d.os, "last_seen" to d.lastSeen)
            }
            "POST user/devices/revoke" -> own(b.s("email")).let { a ->
                a.devices.remove(b.s("device_id")) ?: fail(404, "not_found", "Không tìm thấy thiết bị")
                endSessions(a, "session_revoked") { it.deviceId == b.s("device_id") }; ok("Đã đăng xuất thiết bị")
            }
            "POST user/profile" -> own(b.s("email")).let { a ->
                b.opt("name")?.trim()?.takeIf { it.isNotEmpty() }?.let { a.name = it }
                b.opt("target_level")?.let { a.level = level(it) }
                user(a)
            }
            "POST user/theme" -> own(b.s("email")).let { a ->
                a.theme = b.s("theme_pref").takeIf { it in setOf("light", "dark", "fuji", "fuji-dark", "system") }
                    ?: fail(400, "bad_theme", "Giao diện không hợp lệ")
                obj("success" to true, "theme_pref" to a.theme)
            }
            "POST content/report" -> {
                if (b.s("contentId").isBlank() || b.s("issue").isBlank()) fail(400, "bad_report", "Thiếu nội dung báo lỗi")
                val r = JsonObject(b + mapOf("id" to JsonPrimitive(st.reports.size + 1), "created_at" to JsonPrimitive(now.toString())))
                st.reports += r
                obj("success" to true, "id" to st.reports.size)
            }
            "POST sync/push" -> syncPush()
            "GET state" -> stateOf(own(q["user_id"].orEmpty()))
            "POST state" -> own(b.s("userId")).let { a ->
                (b["entries"] as? JsonObject ?: fail(400, "bad_request", "Thiếu entries")).forEach { (k, v) -> a.state[k] = v to now }
                stateOf(a)
            }
            "GET saved" -> obj("items" to own(q["user_id"].orEmpty()).saved)
            "POST saved" -> own(b.s("userId")).let { a -> a.saved = b.arr("items"); obj("items" to a.saved) }
            "GET wrongbook" -> obj("items" to own(q["user_id"].orEmpty()).wrong)
            "POST wrongbook" -> own(b.s("userId")).let { a -> a.wrong = b.arr("items"); obj("items" to a.wrong) }
            "GET courses" -> sd.courses.map { c ->
                val ls = sd.lessons.getValue(c.s("id")).filterNot(sd::isReview)
                obj("id" to c.s("id"), "level" to c.s("lv"), "title" to c.s("title"), "description_vi" to c.s("desc"),
                    "total_lessons" to sd.lessons.getValue(c.s("id")).size, "vocab_count" to ls.sumOf { it.vocab.size },
                    "kanji_count" to ls.sumOf { it.kanji.size }, "grammar_count" to ls.sumOf { it.grammar.size })
            }
            "GET vocab/search" -> sd.search(sd.vocab, q["q"].orEmpty(), q["level"], q["limit"]?.toIntOrNull() ?: 50,
                { listOf(it.s("e"), it.s("r")) }, { listOf(it.s("vi"), it.s("en"), it.s("hv")) }).map { sd.vocabDto(it, q["examples"] == "1") }
            "GET kanji/search" -> sd.search(sd.kanji, q["q"].orEmpty(), q["level"], q["limit"]?.toIntOrNull() ?: 30,
                { listOf(it.s("ch")) + it.strs("on") + it.strs("kun") }, { it.strs("vi") + it.strs("en") + it.strs("hv") }).map(sd::kanjiDto)
            "GET grammar/search" -> sd.search(sd.grammar, q["q"].orEmpty(), q["level"], q["limit"]?.toIntOrNull() ?: 30,
                { listOf(it.s("p"), it.s("r")) }, { listOf(it.s("vi"), it.s("en"), it.s("x")) }).map(sd::grammarDto)
            "GET exam/tasks" -> sd.examPool(q["level"].orEmpty()).map { (t, qs) -> obj("task" to t, "task_label" to sd.taskLabels[t], "count" to qs.size) }
            "GET exam/generate" -> sd.examPool(q["level"].orEmpty()).let { pool ->
                (q["task"]?.let { pool[it].orEmpty() } ?: pool.values.flatten()).shuffled().take(q["count"]?.toIntOrNull() ?: 10)
            }
            "GET reading" -> filtered("readings", q["limit"], "lv" to q["level"], "genre" to q["genre"]).map { r ->
                obj("id" to r.s("id"), "level" to r.s("lv"), "genre" to r.s("genre"), "topic" to r.s("topic"), "passage_ja" to r.s("ja"),
                    "passage_vi" to r.s("vi"), "questions" to r.objs("qs").mapIndexed { i, x ->
                        obj("q_no" to i + 1, "question_ja" to x.s("q"), "question_vi" to x.s("qv"), "options" to x.arr("o"),
                            "answer_index" to x.i("a"), "explanation_vi" to x.s("x"))
                    })
            }
            "GET listening" -> filtered("listening", q["limit"], "lv" to q["level"], "type" to q["type_name"]).map { l ->
                obj("id" to l.s("id"), "level" to l.s("lv"), "type_name" to l.s("type"), "situation_vi" to l.s("sit"), "script_ja" to l.s("ja"),
                    "script_vi" to l.s("vi"), "options" to l.arr("o"), "answer_index" to l.i("a"), "explanation_vi" to l.s("x"))
            }
            "GET conversations" -> filtered("conversations", q["limit"], "lv" to q["level"]).map { c ->
                obj("id" to c.s("id"), "level" to c.s("lv"), "category_name" to c.s("cat"), "title" to c.s("title"), "situation_vi" to c.s("sit"),
                    "turns" to c.arr("turns").map { t -> t.jsonArray.let { mapOf("speaker" to it[0], "text_ja" to it[1], "reading" to it[2], "text_vi" to it[3]) } },
                    "key_points_vi" to c.arr("kp"), "cultural_tips_vi" to c.opt("tip"))
            }
            "GET passive/next" -> sd.vocab.filter { q["level"] == null || it.s("lv") == q["level"] }.randomOrNull()?.let { v ->
                obj("id" to v.i("id"), "expression" to v.s("e"), "reading" to v.s("r"), "han_viet" to v.s("hv").ifEmpty { null }, "meaning_vi" to v.s("vi"),
                    "level" to v.s("lv"), "image_url" to sd.img("vocab", "v-${v.i("id")}"), "example_ja" to v.s("xj"), "example_vi" to v.s("xv"), "mnemonic_vi" to v.opt("mn"))
            }
            "GET patterns" -> sd.grammar.filter { q["level"] == null || it.s("lv") == q["level"] }.flatMap { g ->
                g.arr("eg").mapIndexed { i, e ->
                    val l = sd.lessonOf[g.i("id")]
                    obj("id" to g.i("id") * 10L + i, "level" to g.s("lv"), "category" to l?.s("title"),
                        "pattern_name" to g.s("p"), "formula_structure" to g.s("f"), "sentence_ja" to e.jsonArray[0], "sentence_vi" to e.jsonArray[1],
                        "usage_note" to g.s("x"), "lesson_no" to l?.i("no"))
                }
            }.take(q["limit"]?.toIntOrNull() ?: 30)
            "GET roadmap/diagnostic/bottlenecks" -> sd.root.objs("roots").map { r ->
                obj("category" to r.s("cat"), "question" to r.s("q"), "options" to r.arr("o"), "answer" to r.s("a"), "explanation" to r.s("x"),
                    "tested_root" to r.s("root"), "impact_lexicon_size" to sd.impact(r.s("root")), "prescription" to r.s("rx"))
            }
            else -> when {
                m == "DELETE" && p.size == 2 && p[0] == "user" -> own(p[1]).let { a ->
                    if (a.provider != "email" || hash(a.salt, b.s("password")) != a.hash) fail(401, "wrong_password", "Mật khẩu không đúng")
                    endSessions(a, "account_deleted") { true }; st.accounts.remove(a.email); ok("Đã xoá tài khoản")
                }
                m == "POST" && p.size == 3 && p[0] == "user" && p[2] == "reset" -> own(p[1]).let { a ->
                    a.cards.keys.forEach { a.deleted[it] = now }; val n = a.cards.size; a.cards.clear()
                    obj("success" to true, "cards_deleted" to n)
                }
                m == "DELETE" && p.size == 4 && p[0] == "user" && p[2] == "card" -> own(p[1]).let { a ->
                    val gone = a.cards.remove(p[3]) != null; a.deleted[p[3]] = now; obj("success" to true, "deleted" to gone)
                }
                m == "GET" && p.size == 3 && p[0] == "courses" && p[2] == "lessons" -> lessonsOf(p[1]).map { l ->
                    obj("lesson_no" to l.o.i("no"), "title" to l.o.s("title"), "description_vi" to l.o.s("desc"), *sd.counts(l), "is_review_block" to sd.isReview(l))
                }
                m == "GET" && p.size == 4 && p[0] == "courses" && p[2] == "lessons" ->
                    sd.workspace(lessonsOf(p[1]).firstOrNull { it.o.i("no") == p[3].toIntOrNull() } ?: fail(404, "not_found", "Không tìm thấy bài học"))
                else -> fail(404, "not_found", "Không tìm thấy: $m /${p.joinToString("/")}")
            }
        }

        fun ok(msg: String) = obj("success" to true, "message" to msg)
        fun lessonsOf(id: String) = sd.lessons[id] ?: fail(404, "not_found", "Không tìm thấy khoá học")
        fun filtered(k: String, limit: String?, vararg f: Pair<String, String?>) =
            sd.root.objs(k).filter { o -> f.all { (key, v) -> v == null || o.s(key) == v } }.take(limit?.toIntOrNull() ?: 30)
        fun level(l: String) = l.uppercase().takeIf { it in setOf("N5", "N4", "N3", "N2", "N1") } ?: "N5"
        fun account(email: String) = st.accounts[email.trim().lowercase()] ?: fail(404, "no_account", "Email chưa được đăng ký")

        fun user(a: Account, token: String? = null) = obj(
            "id" to a.id, "email" to a.email, "name" to a.name, "target_level" to a.level, "is_vip" to vipActive(a),
            "vip_expires_at" to a.vipUntil, "provider" to a.provider, "avatar_url" to a.avatar, "theme_pref" to a.theme,
            "email_verified" to a.verified, "session_token" to token)
        fun vipActive(a: Account) = a.vipUntil?.isAfter(now) == true
        fun vip(a: Account) = obj("is_vip" to vipActive(a), "vip_expires_at" to a.vipUntil)

        /** The account the bearer token's live session belongs to; it must be the one named. */
        fun own(email: String): Account {
            val s = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { st.sessions[it] }
                ?: fail(401, "session_required", "Yêu cầu phiên đăng nhập")
            when (s.ended) {
                null -> if (expired(s)) fail(401, "session_expired", "Phiên đăng nhập hết hạn, vui lòng đăng nhập lại")
                "session_terminated_by_new_device" -> fail(401, "session_terminated_by_new_device", "Tài khoản đã đăng nhập trên thiết bị khác")
                else -> fail(401, s.ended!!, "Phiên đăng nhập hết hạn, vui lòng đăng nhập lại")
            }
            val a = st.accounts[s.email] ?: fail(401, "session_expired", "Phiên đăng nhập hết hạn, vui lòng đăng nhập lại")
            if (a.email != email.trim().lowercase()) fail(403, "forbidden", "Không có quyền với tài khoản này")
            a.devices[s.deviceId]?.lastSeen = now
            return a
        }
        fun expired(s: Session) = now.isAfter(s.created.plus(sessionTtl))
        fun live(s: Session) = s.ended == null && !expired(s)
        fun endSessions(a: Account, why: String = "logged_out", which: (Session) -> Boolean) =
            st.sessions.values.filter { it.email == a.email && it.ended == null && which(it) }.forEach { it.ended = why }

        fun setPassword(a: Account, pw: String) {
            if (pw.length < 6) fail(400, "weak_password", "Mật khẩu cần ít nhất 6 ký tự")
            a.salt = token(); a.hash = hash(a.salt, pw)
        }
        fun sendCode(purpose: String, email: String, msg: String): JsonObject {
            val code = "%06d".format(rnd.nextInt(1_000_000))
            st.codes["$purpose:$email"] = Code(code, now.plus(Duration.ofMinutes(10)))
            return obj("success" to true, "message" to msg, "dev_code" to code, "cooldown" to 60)
        }
        fun checkCode(purpose: String, email: String) {
            val c = st.codes["$purpose:$email"]
            if (c == null || c.code != b.s("code").trim() || now.isAfter(c.expires)) fail(400, "bad_code", "Mã không đúng hoặc đã hết hạn")
            st.codes.remove("$purpose:$email")
        }

        /** Opens a session for the request's device; another live device of its type conflicts unless replaced. */
        fun signIn(a: Account): JsonObject {
            val dev = b.s("device_id").ifEmpty { fail(400, "bad_request", "Thiếu device_id") }
            val type = b.s("device_type").ifEmpty { "android" }
            val others = st.sessions.values.filter { it.email == a.email && live(it) && it.deviceType == type && it.deviceId != dev }
            if (others.isNotEmpty() && b["force_replace"]?.jsonPrimitive?.booleanOrNull != true) {
                val d = a.devices[others.last().deviceId]
                fail(409, "device_conflict", "Tài khoản đang đăng nhập trên ${d?.name ?: "một thiết bị khác"}. Nếu tiếp tục, thiết bị đó sẽ bị đăng xuất.",
                    mapOf("existing_device_name" to d?.name, "existing_os" to d?.os))
            }
            others.forEach { it.ended = "session_terminated_by_new_device"; a.devices.remove(it.deviceId) }
            a.devices[dev] = Device(dev, b.s("device_name").ifEmpty { "Android" }, type, b.s("os_name"), now)
            val t = token()
            st.sessions[t] = Session(a.email, dev, type, now)
            return user(a, t)
        }

        fun login(): JsonObject {
            if (b.opt("provider_token") != null) fail(401, "provider_unverified", "Không xác minh được tài khoản ${b.s("provider")} trên máy chủ này")
            val a = st.accounts[b.s("email").trim().lowercase()]
            if (a == null || hash(a.salt, b.s("password")) != a.hash) fail(401, "invalid_credentials", "Email hoặc mật khẩu không đúng")
            return signIn(a)
        }
        fun register(): JsonObject {
            val email = b.s("email").trim().lowercase()
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) fail(400, "bad_email", "Email không hợp lệ")
            if (email in st.accounts) fail(409, "email_taken", "Email đã được đăng ký")
            val a = Account(st.nextId++, email, "", "", b.s("name").trim().ifEmpty { email.substringBefore("@") }, level(b.s("target_level")), "email")
            setPassword(a, b.s("password"))
            st.accounts[email] = a
            // The new account's email is unverified: its first code goes out with the reply.
            return JsonObject(signIn(a) + sendCode("verify", email, "Đã gửi mã xác thực").filterKeys { it == "dev_code" })
        }

        fun stateOf(a: Account) = obj("entries" to a.state.mapValues { (_, v) -> mapOf("value" to v.first, "updatedAt" to v.second) })

        fun syncPush(): JsonObject {
            val a = own(b.s("user_id"))
            val since = b.opt("last_synced_at")?.let { runCatching { Instant.parse(it) }.getOrNull() }
            val logs = b.objs("new_logs")
            val grade = mapOf("again" to 1, "hard" to 2, "good" to 3, "easy" to 4)
            for (l in logs.sortedBy { it.s("reviewed_at") }) {
                val g = grade[l.s("rating")] ?: continue
                val key = l.s("item_key").ifEmpty { null } ?: continue
                if (!a.seenLogs.add(l.s("id"))) continue
                val at = runCatching { Instant.parse(l.s("reviewed_at")) }.getOrDefault(now)
                a.cards[key] = schedule(a.cards[key], g, at, now); a.deleted.remove(key)
            }
            for (c in b.objs("local_card_updates")) {
                val key = c.s("item_key"); val up = runCatching { Instant.parse(c.s("updated_at")) }.getOrNull() ?: continue
                if (a.cards[key]?.updated?.isBefore(up) != false) a.cards[key] = Card(
                    (c["stability"] as JsonPrimitive).doubleOrNull ?: 0.0, (c["difficulty"] as JsonPrimitive).doubleOrNull ?: 0.0,
                    c.i("fsrs_state"), c.i("reps"), c.i("lapses"), Instant.parse(c.s("due_date")), c.opt("last_review")?.let(Instant::parse), up)
            }
            return obj("server_time" to now, "logs_accepted" to logs.size,
                "updated_cards" to a.cards.filter { since == null || it.value.updated.isAfter(since) }.map { (k, c) -> cardDto(k, c) },
                "deleted_cards" to a.deleted.filter { since == null || it.value.isAfter(since) }.keys.toList(), "session_active" to true)
        }
    }
}
