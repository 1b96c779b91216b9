package com.evtaria.noryokudo.ui

/** What kind of review card a rapid-fire session shows. */
private enum class RapidKind(val label: String, val itemType: String?) {
    ALL("Tất cả", null), VOCAB("Từ vựng", "vocab"), KANJI("Kanji", "kanji");
    /**
     * ALL excludes grammar instead of listing types, so any new type is included.
     */
    fun matches(type: String) = when (this) {
        ALL -> type != "grammar"
        VOCAB -> type == "vocab"
        KANJI -> type == "kanji"
    }
}
