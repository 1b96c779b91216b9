/*
 * Calls native conjugation on the Default dispatcher, passing the part-of-speech list as a JSON
 * array and unwrapping the JSON reply into a result or an exception.
 */
package com.evtaria.noryokudo.core

import com.evtaria.noryokudo.ffi.NkFfi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

object Conjugate {
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun of(
        expression: String,
        reading: String = "",
        pos: List<String>,
    ): ConjugationResultDTO? = withContext(Dispatchers.Default) {
        val posJson = json.encodeToString(ListSerializer(String.serializer()), pos)
        val raw = NkFfi.conjugate(expression, reading, posJson)
        val r = json.decodeFromString(FfiResponse.serializer(ConjugationResultDTO.serializer()), raw)
        // A failed reply throws IllegalStateException carrying the native error message; on
        // success the data is returned, which the signature allows to be null.
        if (!r.success) error(r.error ?: "FFI error")
        r.data
    }
}
