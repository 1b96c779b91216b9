package com.evtaria.noryokudo.core

import android.net.Uri
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// This file shows part 4 of 8 of the NoryokudoApi object. This part holds the
// suspending calls that send user, content, course and lesson requests to the
// server and decode the replies. The other parts declare the members below.
//
// Used here, declared in other parts:
//   val json: Json
//   private suspend fun httpGet(path: String, query: Map<String, String>): Pair<Int, String>
//   private suspend fun httpPost(path: String, body: JsonElement): Pair<Int, String>
//   private suspend fun httpDelete(path: String, body: JsonElement): Pair<Int, String>
object NoryokudoApi {

    suspend fun updateUserTheme(email: String, themePref: String): JsonObject {
        val body = buildJsonObject {
            put("email", email)
            put("theme_pref", themePref)
        }
        val (code, text) = httpPost("user/theme", body)
        // Any status outside 200..299 throws. The message keeps the first 300 characters of the
        // reply and the detail keeps the first 4096, so a 5000-character error page is cut to
        // 4096.
        if (code !in 200 until 300) {
            throw ApiException(code, text.take(300), text.take(4096))
        }
        // A reply that is not a single JSON object makes decoding throw rather than return.
        return json.decodeFromString(JsonObject.serializer(), text)
    }

    suspend fun resetProgress(userId: String): JsonObject {
        // An empty object is still posted, so the request carries "{}" as its body.
        val body = buildJsonObject {}
        val (code, text) = httpPost("user/" + userId + "/reset", body)
        if (code !in 200 until 300) {
            throw ApiException(code, text.take(300), text.take(4096))
        }
        return json.decodeFromString(JsonObject.serializer(), text)
    }

    suspend fun deleteCard(userId: String, itemKey: String) {
        // Each id is percent-encoded as one path segment, so a "/" or "?" inside it stays part of
        // the id instead of splitting the path.
        val path = "user/" + Uri.encode(userId) + "/card/" + Uri.encode(itemKey)
        // Success returns nothing, so the reply text is only read on failure.
        val (code, text) = httpDelete(path, buildJsonObject {})
        if (code !in 200 until 300) {
            throw ApiException(code, text.take(300), text.take(4096))
        }
    }

    suspend fun reportContent(
        contentType: String,
        contentId: String,
        issue: String,
        note: String? = null,
        userId: String? = null,
    ): JsonObject {
        val body = buildJsonObject {
            put("contentType", contentType)
            put("contentId", contentId)
            put("issue", issue)
            // Optional fields are only sent when non-empty.
            note?.takeIf { it.isNotEmpty() }?.let { put("note", it) }
            userId?.takeIf { it.isNotEmpty() }?.let { put("userId", it) }
        }
        val (code, text) = httpPost("content/report", body)
        if (code !in 200 until 300) {
            throw ApiException(code, text.take(300), text.take(4096))
        }
        return json.decodeFromString(JsonObject.serializer(), text)
    }

    suspend fun courses(): List<CourseSummaryDTO> {
        val (code, text) = httpGet("courses", emptyMap())
        if (code !in 200 until 300) {
            throw ApiException(code, text.take(300), text.take(4096))
        }
        // The reply must be a JSON array, and "[]" yields an empty list.
        return json.decodeFromString(ListSerializer(CourseSummaryDTO.serializer()), text)
    }

    suspend fun courseLessons(courseId: String): List<CourseLessonDTO> {
        val (code, text) = httpGet("courses/" + courseId + "/lessons", emptyMap())
        if (code !in 200 until 300) {
            throw ApiException(code, text.take(300), text.take(4096))
        }
        return json.decodeFromString(ListSerializer(CourseLessonDTO.serializer()), text)
    }
}
