package com.evtaria.noryokudo.core

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable

class NoryokudoApi {

    /** Fetch reading passages, optionally filtered by level and genre. */
    suspend fun readingPassages(level: String? = null, genre: String? = null, limit: Int = 30): List<ReadingPassageDTO> {
        // Null filters are left out of the query entirely rather than sent empty. The limit is
        // always sent.
        val query = buildMap {
            if (level != null) put("level", level)
            if (genre != null) put("genre", genre)
            put("limit", limit.toString())
        }
        val (code, body) = httpGet("reading", query)
        // Any status outside 200..299 throws before decoding, so an error body is never parsed as
        // passages. The body is passed cut to its first 300 and its first 4096 characters.
        if (code !in 200..299) throw ApiException(code, body.take(300), body.take(4096))
        return this.json.decodeFromString(kotlinx.serialization.builtins.ListSerializer(ReadingPassageDTO.serializer()), body)
    }

    /** Fetch listening passages, optionally filtered by level and type name. */
    suspend fun listeningPassages(level: String? = null, typeName: String? = null, limit: Int = 20): List<ListeningPassageDTO> {
        // This filter goes out under the key "type_name".
        val q = buildMap { level?.let { put("level", it) }; typeName?.let { put("type_name", it) }; put("limit", limit.toString()) }
        val (code, body) = httpGet("listening", q)
        if (code !in 200..299) throw ApiException(code, body.take(300), body.take(4096))
        return this.json.decodeFromString(ListSerializer(ListeningPassageDTO.serializer()), body)
    }

    /** List conversations, optionally filtered by level. */
    suspend fun conversations(level: String? = null, limit: Int = 20): List<ConversationDTO> {
        val q = buildMap { level?.let { put("level", it) }; put("limit", limit.toString()) }
        val (code, body) = httpGet("conversations", q)
        if (code !in 200..299) throw ApiException(code, body.take(300), body.take(4096))
        return this.json.decodeFromString(ListSerializer(ConversationDTO.serializer()), body)
    }

    /** Fetch the next passive vocabulary item, or null if the server returns none. */
    suspend fun passiveNext(level: String? = null): PassiveVocabDTO? {
        // Only the level is sent here, with no limit. A null level sends an empty query.
        val q = level?.let { mapOf("level" to it) } ?: emptyMap()
        val (code, body) = httpGet("passive/next", q)
        if (code !in 200..299) throw ApiException(code, body.take(300), body.take(4096))
        // The nullable serializer lets a literal JSON null body decode to null instead of
        // throwing.
        return this.json.decodeFromString(PassiveVocabDTO.serializer().nullable, body)
    }

    /** Fetch sentence patterns, optionally filtered by level. */
    suspend fun sentencePatterns(level: String? = null, limit: Int = 30): List<SentencePatternDTO> {
        val q = buildMap { level?.let { put("level", it) }; put("limit", limit.toString()) }
        val (code, body) = httpGet("patterns", q)
        if (code !in 200..299) throw ApiException(code, body.take(300), body.take(4096))
        return this.json.decodeFromString(ListSerializer(SentencePatternDTO.serializer()), body)
    }
}
