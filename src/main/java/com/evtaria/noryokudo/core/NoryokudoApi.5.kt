package com.evtaria.noryokudo.core

import kotlinx.serialization.builtins.ListSerializer

/**
 * HTTP client for the noryokudo backend.
 */
class NoryokudoApi {

    suspend fun lessonWorkspace(courseId: String, lessonNo: Int): LessonWorkspaceDTO {
        val path = "courses/$courseId/lessons/$lessonNo"
        val (status, body) = httpGet(path, emptyMap())
        // Any status outside 200..299 throws. The body is passed twice, cut to at most 300 and
        // 4096 characters, so a short body goes through whole.
        if (status !in 200..299) {
            throw ApiException(status, body.take(300), body.take(4096))
        }
        // Decoding runs only after the status check, so error bodies never reach the serializer.
        return json.decodeFromString(LessonWorkspaceDTO.serializer(), body)
    }

    suspend fun searchVocab(
        q: String = "",
        level: String? = null,
        limit: Int = 50,
        withExamples: Boolean = false,
    ): List<VocabDTO> {
        val params = buildMap {
            put("q", q)
            put("limit", limit.toString())
            // Level and examples are left out rather than sent empty, while "q" and "limit" are
            // always sent, even when q is the empty default.
            if (level != null) put("level", level)
            if (withExamples) put("examples", "1")
        }
        val (status, body) = httpGet("vocab/search", params)
        if (status !in 200..299) {
            throw ApiException(status, body.take(300), body.take(4096))
        }
        return json.decodeFromString(
            ListSerializer(VocabDTO.serializer()),
            body,
        )
    }

    suspend fun searchKanji(
        q: String = "",
        level: String? = null,
        limit: Int = 30,
    ): List<KanjiDTO> {
        // The level entry is added only when level is non-null, as in searchVocab.
        val params = mapOf("q" to q, "limit" to limit.toString()) +
            (if (level != null) mapOf("level" to level) else emptyMap())
        val (status, body) = httpGet("kanji/search", params)
        if (status !in 200..299) {
            throw ApiException(status, body.take(300), body.take(4096))
        }
        return json.decodeFromString(
            ListSerializer(KanjiDTO.serializer()),
            body,
        )
    }

    suspend fun searchGrammar(
        q: String = "",
        level: String? = null,
        limit: Int = 30,
    ): List<GrammarDTO> {
        val params = mapOf("q" to q, "limit" to limit.toString()) +
            (if (level != null) mapOf("level" to level) else emptyMap())
        val (status, body) = httpGet("grammar/search", params)
        if (status !in 200..299) {
            throw ApiException(status, body.take(300), body.take(4096))
        }
        return json.decodeFromString(
            ListSerializer(GrammarDTO.serializer()),
            body,
        )
    }

    suspend fun health(): HealthDTO {
        val (status, body) = httpGet("health", emptyMap())
        if (status !in 200..299) {
            throw ApiException(status, body.take(300), body.take(4096))
        }
        return json.decodeFromString(HealthDTO.serializer(), body)
    }

}
