package com.evtaria.noryokudo.ui

// Maps a list index to the content type of the item at that index.
class PatternItemContentType(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Throws if index is outside items, so items must match the list's item count.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
