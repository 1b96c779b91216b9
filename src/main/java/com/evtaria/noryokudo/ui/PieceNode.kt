package com.evtaria.noryokudo.ui

import com.evtaria.noryokudo.core.KanjiDTO
import com.evtaria.noryokudo.core.RadicalPieceDTO

/**
 * Tree node. An empty children list marks a leaf, and kanji may be null.
 */
private class PieceNode(val piece: RadicalPieceDTO, val kanji: KanjiDTO?, val children: List<PieceNode>)
