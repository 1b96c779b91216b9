package com.evtaria.noryokudo.ui

/**
 * Returns null for every item, so all items share one content type.
 */
val PatternsNullContentType: (Any?) -> Nothing? = { null }
