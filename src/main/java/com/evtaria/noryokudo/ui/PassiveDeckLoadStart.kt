package com.evtaria.noryokudo.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.evtaria.noryokudo.core.AppViewModel
import com.evtaria.noryokudo.core.PassiveVocabDTO

/** Starts a load of the deck. */
private suspend fun MutableState<List<PassiveVocabDTO>>.startDeckLoad(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    vm: AppViewModel,
    vaultKeys: Map<String, Pair<String, String>>,
    idx: MutableIntState,
) = loadDeck(this, loading, error, vm, vaultKeys, idx)
