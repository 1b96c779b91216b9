package com.evtaria.noryokudo.core

import java.text.Normalizer

/**
 * Scores a spoken attempt. The target kana and the recogniser's transcript are split into morae
 * (small kana join the one before; っ, ん and ー are morae of their own; katakana reads as
 * hiragana), aligned by least edits, then scored for accuracy, rhythm (mora count, held beats) and
 * fluency (completeness, peak loudness). A run of kanji in the transcript can't be read back to
 * kana: it stands for the target morae it covers, heard but unchecked ([Morastatus.good]).
 */
object SpeechScorer {
    enum class Morastatus { perfect, good, warning, error }

    data class MoraScore(val mora: String, val status: Morastatus, val feedback: String)

    data class EvalResult(
        val grade: String,
        val overallScore: Int,
        val phoneticScore: Int,
        val moraAccuracyScore: Int,
        val rhythmScore: Int,
        val fluencyScore: Int,
        val feedbackText: String,
        val transcript: String,
        val moraBreakdown: List<MoraScore>,
    )

    data class Tip(val title: String, val detail: String, val example: String? = null)

    private const val SMALL = "ぁぃぅぇぉっゃゅょゎ"
    private val ROWS = listOf(
        "あかさたなはまやらわがざだばぱぁゃゎ", "いきしちにひみりぎじぢびぴぃ", "うくすつぬふむゆるぐずづぶぷぅゅゔ",
        "えけせてねへめれげぜでべぺぇ", "おこそとのほもよろをごぞどぼぽぉょ",
    )

    private fun isKanji(c: Char) = Character.UnicodeScript.of(c.code) == Character.UnicodeScript.HAN
    private fun isKana(c: Char) = c in 'ぁ'..'ゖ' || c == 'ー'

    /** Morae of [text]; a kanji is one unit, anything else (punctuation, latin, spaces) is dropped. */
    fun morae(text: String): List<String> {
        val out = mutableListOf<String>()
        for (raw in text) {
            val c = if (raw in 'ァ'..'ヶ') raw - 0x60 else raw
            when {
                c in SMALL && c != 'っ' && out.isNotEmpty() && isKana(out.last()[0]) && out.last() != "っ" ->
                    out[out.size - 1] += c
                isKana(c) || isKanji(c) -> out += c.toString()
            }
        }
        return out
    }

    private fun vowel(m: String): Int = m.lastOrNull()?.let { c -> ROWS.indexOfFirst { c in it } } ?: -1

    /** A mora that holds the vowel before it: ー, or あいうえお after a mora of that vowel (おう, えい). */
    private fun isLong(t: List<String>, i: Int): Boolean {
        val m = t.getOrNull(i) ?: return false
        if (m == "ー") return true
        val prev = if (i > 0) vowel(t[i - 1]) else -1
        return prev >= 0 && (m == "あいうえお"[prev].toString() || (prev == 4 && m == "う") || (prev == 3 && m == "い"))
    }

    private fun special(t: List<String>, i: Int) = t[i] == "っ" || t[i] == "ん" || isLong(t, i)

    /** Without (han)dakuten and with small kana made large: か~が, は~ぱ, つ~っ, や~ゃ. */
    private fun base(m: String) = Normalizer.normalize(m, Normalizer.Form.NFD)
        .filter { it != '\u3099' && it != '\u309A' }.map { if (it in SMALL) it + 1 else it }.joinToString("")

    private fun near(a: String, b: String) =
        base(a) == base(b) || (a == "ー" && b in "あいうえお" && b.length == 1) || (b == "ー" && a in "あいうえお" && a.length == 1)

    private class Tok(val text: String, val kanji: Boolean)

    fun evaluate(targetKana: String, transcript: String, peakLevel: Double): EvalResult {
        val t = morae(targetKana)
        val h = mutableListOf<Tok>()
        for (u in morae(transcript)) {
            val k = isKanji(u[0])
            if (k && h.lastOrNull()?.kanji == true) h[h.size - 1] = Tok(h.last().text + u, true) else h += Tok(u, k)
        }
        val n = t.size
        val m = h.size
        // d[i][j]: least cost of the first i target morae against the first j heard tokens.
        // op: -1 target mora unheard, -2 heard token extra, 0 mora against mora, k>0 kanji run over k morae.
        val d = Array(n + 1) { DoubleArray(m + 1) { Double.MAX_VALUE } }
        val op = Array(n + 1) { IntArray(m + 1) }
        d[0][0] = 0.0
        for (i in 0..n) for (j in 0..m) {
            fun relax(c: Double, o: Int) { if (c < d[i][j]) { d[i][j] = c; op[i][j] = o } }
            if (i > 0) relax(d[i - 1][j] + 1, -1)
            if (j > 0) relax(d[i][j - 1] + 1, -2)
            if (i == 0 || j == 0) continue
            val tok = h[j - 1]
            if (!tok.kanji) relax(d[i - 1][j - 1] + if (t[i - 1] == tok.text) 0.0 else if (near(t[i - 1], tok.text)) 0.5 else 1.0, 0)
            else {
                var c = 0.0
                for (k in 1..i) {
                    val u = t[i - k]
                    // A kana under a kanji run can't be checked: a hair of cost prefers kana heard as kana.
                    c += if (isKanji(u[0])) (if (u in tok.text) 0.0 else 1.0) else 0.01
                    relax(d[i - k][j - 1] + c, k)
                }
            }
        }
        val status = arrayOfNulls<MoraScore>(n)
        var i = n
        var j = m
        var extra = 0
        var covered = 0
        while (i > 0 || j > 0) {
            when (val o = op[i][j]) {
                -1 -> {
                    val a = t[i - 1]
                    val fb = when {
                        a == "っ" -> "Thiếu âm ngắt 「っ」 — giữ lặng 1 phách"
                        a == "ん" -> "Thiếu 「ん」 — ngân mũi đủ 1 phách"
                        isLong(t, i - 1) -> "Thiếu trường âm 「$a」 — kéo dài thêm 1 phách"
                        else -> "Thiếu phách 「$a」"
                    }
                    status[--i] = MoraScore(a, Morastatus.error, fb)
                }
                -2 -> { extra++; j-- }
                0 -> {
                    val a = t[i - 1]
                    val b = h[j - 1].text
                    status[i - 1] = when {
                        a == b -> MoraScore(a, Morastatus.perfect, "")
                        near(a, b) -> MoraScore(a, Morastatus.warning, "「$a」 gần giống 「$b」")
                        else -> MoraScore(a, Morastatus.error, "「$a」 nghe thành 「$b」")
                    }
                    covered++; i--; j--
                }
                else -> {
                    val w = h[j - 1].text
                    for (q in 1..o) {
                        val u = t[i - q]
                        status[i - q] = when {
                            !isKanji(u[0]) -> MoraScore(u, Morastatus.good, "")
                            u in w -> MoraScore(u, Morastatus.perfect, "")
                            else -> MoraScore(u, Morastatus.error, "「$u」 nghe thành 「$w」")
                        }
                    }
                    covered += o; i -= o; j--
                }
            }
        }
        val marks = status.map { it!! }
        val nn = maxOf(1, n).toDouble()
        fun pct(x: Double) = (x * 100).coerceIn(0.0, 100.0).let { Math.round(it).toInt() }
        val errors = marks.count { it.status == Morastatus.error }
        val warnings = marks.count { it.status == Morastatus.warning }
        val accuracy = pct(marks.sumOf {
            when (it.status) { Morastatus.perfect -> 1.0; Morastatus.good -> 0.85; Morastatus.warning -> 0.6; Morastatus.error -> 0.0 }
        } / nn)
        val heard = covered + extra
        val phonetic = pct(1 - (errors + 0.5 * warnings + extra) / maxOf(nn, heard.toDouble()))
        val missedBeats = marks.indices.count { marks[it].status == Morastatus.error && special(t, it) }
        val rhythm = pct(1 - (Math.abs(heard - n) + missedBeats) / nn)
        val fluency = pct(0.6 * covered / nn + 0.4 * (peakLevel / 0.6).coerceIn(0.0, 1.0))
        val overall = Math.round(0.35 * accuracy + 0.25 * phonetic + 0.2 * rhythm + 0.2 * fluency).toInt()
        val grade = when { overall >= 90 -> "S"; overall >= 80 -> "A"; overall >= 65 -> "B"; overall >= 50 -> "C"; else -> "D" }
        var feedback = when (grade) {
            "S" -> "Xuất sắc! Phát âm rất chuẩn."
            "A" -> "Tốt — chỉ còn vài điểm nhỏ."
            "B" -> "Khá — chú ý các phách được đánh dấu."
            else -> "Cần luyện thêm — nghe mẫu rồi đọc chậm từng phách."
        }
        if (h.any { it.kanji }) feedback += " (Phần nghe ra kanji chỉ so được số phách.)"
        return EvalResult(grade, overall, phonetic, accuracy, rhythm, fluency, feedback, transcript, marks)
    }

    /** Tips for the morae [r] marked wrong or near, and for weak rhythm or fluency. */
    fun correctionGuide(kanji: String, kana: String, r: EvalResult): List<Tip> {
        val t = morae(kana)
        val beats = t.joinToString("・")
        val example = if (kanji != kana) "$kanji · $beats" else beats
        val off = r.moraBreakdown.indices.filter { r.moraBreakdown[it].status.let { s -> s == Morastatus.error || s == Morastatus.warning } }
        val near = off.filter { r.moraBreakdown[it].status == Morastatus.warning }
        val tips = mutableListOf<Tip>()
        if (off.any { t.getOrNull(it) == "っ" }) {
            tips += Tip("Âm ngắt 「っ」", "Dừng hơi trọn 1 phách ở 「っ」 rồi bật phụ âm sau, không đọc dính liền.", example)
        }
        if (off.any { isLong(t, it) }) tips += Tip("Trường âm", "Kéo dài nguyên âm đủ 2 phách; đọc ngắn sẽ thành từ khác.", example)
        if (off.any { t.getOrNull(it) == "ん" }) tips += Tip("Âm mũi 「ん」", "「ん」 là một phách riêng: ngân qua mũi đủ dài, không nuốt âm.", example)
        if (near.isNotEmpty()) {
            tips += Tip("Âm gần đúng", "Phân biệt âm trong – âm đục (か/が, た/だ, は/ば/ぱ) và âm nhỏ (ゃ/ゅ/ょ/っ).",
                near.joinToString("; ") { r.moraBreakdown[it].feedback })
        }
        if (r.rhythmScore < 80) tips += Tip("Nhịp phách", "Mỗi phách dài bằng nhau — gõ nhịp theo từng phách khi đọc.", beats)
        if (r.fluencyScore < 60) tips += Tip("Độ trôi chảy", "Đọc to, rõ và liền mạch từ đầu đến cuối, không ngắt giữa chừng.")
        return tips
    }
}
