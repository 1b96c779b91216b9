package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.evtaria.noryokudo.core.UserDTO
import com.evtaria.noryokudo.core.VaultItemState

// State held by the review screen and the quiz dealing that works on it.
class ReviewScreen(val deck: MutableState<List<VaultItemState>?>, val idx: MutableIntState, val flipped: MutableState<Boolean>, val quizMode: MutableState<Boolean>, val quizOptions: MutableState<List<String>>, val quizPicked: MutableState<Int?>, val quizShownAt: MutableState<Long>, val lessonTitle: MutableState<String>, val lessonPicker: MutableState<Boolean>, val intervals: MutableState<List<Int>>, val cardMenu: MutableState<Boolean>, val reportTarget: MutableState<VaultItemState?>, val user: State<UserDTO>) {

    // ── Quiz: deal 1 correct + up to 3 random wrong Vietnamese meanings (shuffled) ───
    fun dealQuiz() {
        // Returns without touching the old options when the deck is null or idx is out of range.
        val c = deck.value?.getOrNull(idx.intValue) ?: return
        // Same item type only, never the card's own meaning or prefixed entries; a small deck can
        // yield fewer than three.
        val distractors = deck.value!!
            .filter { it.itemType == c.itemType }
            .mapNotNull { it.meaningVi?.takeIf { m -> m.isNotEmpty() && m != c.meaningVi && !m.startsWith("Cấu trúc") && !m.startsWith("Nghĩa:") && !m.startsWith("Cách dùng") } }
            .distinct().shuffled().take(3)
        // listOfNotNull drops a null meaning, leaving only distractors.
        quizOptions.value = (listOfNotNull(c.meaningVi) + distractors).shuffled()
        quizPicked.value = null
        // Marks when this set of options was dealt.
        quizShownAt.value = System.currentTimeMillis()
    }

}
