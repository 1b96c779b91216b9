/*
 * Holds a fixed, in-memory set of Japanese pronunciation drills and the category labels used to
 * group them, as constant data with no behaviour. Each drill is a PracticeItem whose category
 * string matches one of the labels. Its pitch text follows the "Name [n]" form that
 * PracticeItem.pitchNumber parses.
 */
package com.evtaria.noryokudo.core

object PracticeBank {

    /**
     * Only the four middle labels appear as a category in items. The first and last match no item,
     * so filtering items by either exact string gives an empty list.
     */
    val categories = listOf(
        "Tất cả",
        "Âm Ngắt (っ)",
        "Trường Âm (ー)",
        "Pitch Accent",
        "Hội Thoại",
        "Tự nhập"
    )

    /**
     * Ids run 1 to 13 with no gaps or repeats. Items 8/9 and 10/11 share the same kana and differ
     * in kanji, romaji and pitch. A trailing tag does not block parsing: "Heiban [0] (L-H)" still
     * yields pitchNumber 0.
     */
    val items = listOf(
        // ── 1. Ngữ Âm Ngắt っ ──
        PracticeItem(1, "Âm Ngắt (っ)", "切手", "きって", "kitte", "Con tem bưu chính", "Heiban [0]", "Giữ khoảng lặng đúng 1 phách ở âm ngắt [っ], không đọc dính liền."),
        PracticeItem(2, "Âm Ngắt (っ)", "学校", "がっこう", "gakkou", "Trường học", "Heiban [0]", "Ngắt 1 phách sau [が] rồi mới bật âm [こ] kèm trường âm [う]."),
        PracticeItem(3, "Âm Ngắt (っ)", "雑誌", "ざっし", "zasshi", "Tạp chí", "Heiban [0]", "Chặn luồng hơi 1 nhịp trước khi phát âm [し]."),
        PracticeItem(4, "Âm Ngắt (っ)", "一杯", "いっぱい", "ippai", "Một cốc, đầy ắp", "Atamadaka [1]", "Ngắt chặt môi ở [っ] trước khi bật âm [ぱ]."),

        // ── 2. Ngữ Âm Trường ー ──
        PracticeItem(5, "Trường Âm (ー)", "お祖母さん", "おばあさん", "obaasan", "Bà cụ (Trường âm)", "Nakadaka [2]", "Kéo dài âm [ば] đúng 2 phách để không bị nhầm [おばさん - Cô/Dì]."),
        PracticeItem(6, "Trường Âm (ー)", "東京", "とうきょう", "toukyou", "Thủ đô Tokyo", "Heiban [0]", "Cả 2 âm tiết đều có trường âm: [と-う] và [きょ-う]."),
        PracticeItem(7, "Trường Âm (ー)", "飛行機", "ひこうき", "hikouki", "Máy bay", "Nakadaka [2]", "Kéo dài trường âm [こ-う], âm [き] sau cùng dứt khoát."),

        // ── 3. Pitch Accent ──
        PracticeItem(8, "Pitch Accent", "雨", "あめ", "ame (Mưa)", "Cơn mưa (Cao → Thấp)", "Atamadaka [1] (H-L)", "Bắt đầu cao ở [あ] và rơi giọng xuống thấp ở [め]."),
        PracticeItem(9, "Pitch Accent", "飴", "あめ", "ame (Kẹo)", "Viên kẹo (Thấp → Cao)", "Heiban [0] (L-H)", "Bắt đầu thấp ở [あ] và nâng giọng lên cao ở [め]."),
        PracticeItem(10, "Pitch Accent", "箸", "はし", "hashi (Đôi đũa)", "Đôi đũa ăn cơm", "Atamadaka [1] (H-L)", "Cao ở [は], rơi thấp ở [し]."),
        PracticeItem(11, "Pitch Accent", "橋", "はし", "hashi (Cây cầu)", "Cây cầu bắc qua sông", "Odaka [2] (L-H)", "Thấp ở [は], cao ở [し]."),

        // ── 4. Hội Thoại ──
        PracticeItem(12, "Hội Thoại", "初めまして", "はじめまして", "hajimemashite", "Rất vui được gặp bạn lần đầu", "Nakadaka [4]", "Phát âm liền mạch, mềm mại, hạ giọng nhẹ ở cuối câu."),
        PracticeItem(13, "Hội Thoại", "ありがとうございます", "ありがとうございます", "arigatou gozaimasu", "Xin chân thành cảm ơn", "Nakadaka [2]", "Trường âm ở [とう], giữ âm điệu trang trọng, lịch sự.")
    )
}
