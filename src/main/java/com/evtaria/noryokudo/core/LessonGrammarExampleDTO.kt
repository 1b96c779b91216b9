/*
 * Serializable holder for two required string fields.
 */
package com.evtaria.noryokudo.core

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails when either is absent.
 */
@Serializable
data class LessonGrammarExampleDTO(val ja: String, val vi: String)
