package com.evtaria.noryokudo.core

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class NoryokudoApi {

    /** GET exam/tasks for a level. */
    suspend fun examTasks(level: String): List<ExamTaskSummaryDTO> {
        val (status, body) = httpGet("exam/tasks", mapOf("level" to level))
        // Non-2xx throws before decoding, with the body cut to 300 and 4096 characters.
        if (status !in 200..299) throw ApiException(status, body.take(300), body.take(4096))
        return json.decodeFromString(ListSerializer(ExamTaskSummaryDTO.serializer()), body)
    }

    /** GET exam/generate with level, count and an optional task. */
    suspend fun generateExam(level: String, count: Int, task: String? = null): List<ExamQuestionDTO> {
        // Count travels as its decimal string, since query values are strings.
        val q = mutableMapOf("level" to level, "count" to count.toString())
        // Added only when non-null, so no task means no task key in the query.
        task?.let { q["task"] = it }
        val (status, body) = httpGet("exam/generate", q)
        if (status !in 200..299) throw ApiException(status, body.take(300), body.take(4096))
        return json.decodeFromString(ListSerializer(ExamQuestionDTO.serializer()), body)
    }

    suspend fun savedPull(userId: String): List<SavedItemDTO> {
        val (status, body) = httpGet("saved", mapOf("user_id" to userId))
        if (status !in 200..299) throw ApiException(status, body.take(300), body.take(4096))
        // Only items is kept from the response.
        return json.decodeFromString(SavedPullResponse.serializer(), body).items
    }

    suspend fun savedPush(userId: String, items: List<SavedItemDTO>): List<SavedItemDTO> {
        val payload = json.encodeToJsonElement(SavedPushRequest.serializer(), SavedPushRequest(userId, items))
        val (status, body) = httpPost("saved", payload)
        if (status !in 200..299) throw ApiException(status, body.take(300), body.take(4096))
        // Decoded with the pull shape, so the caller gets the server's list back, not the one it
        // sent.
        return json.decodeFromString(SavedPullResponse.serializer(), body).items
    }

    // Wrong-answer book: same items-shaped pull/push contract as saved items.
    suspend fun wrongbookPull(userId: String): List<WrongEntryDTO> {
        val (status, body) = httpGet("wrongbook", mapOf("user_id" to userId))
        if (status !in 200..299) throw ApiException(status, body.take(300), body.take(4096))
        return json.decodeFromString(WrongBookResponse.serializer(), body).items
    }

    suspend fun wrongbookPush(userId: String, items: List<WrongEntryDTO>): List<WrongEntryDTO> {
        val payload = json.encodeToJsonElement(WrongPushRequest.serializer(), WrongPushRequest(userId, items))
        val (status, body) = httpPost("wrongbook", payload)
        if (status !in 200..299) throw ApiException(status, body.take(300), body.take(4096))
        return json.decodeFromString(WrongBookResponse.serializer(), body).items
    }

    companion object {
        /**
         * ignoreUnknownKeys lets responses carry extra fields; encodeDefaults keeps default-valued
         * fields in push payloads.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }
}
