/*
 * Exception that carries a numeric code and a body; the body defaults to the message when none is
 * given.
 */
package com.evtaria.noryokudo.core

class ApiException(
    val code: Int,
    message: String,
    val body: String = message
) : Exception(message)
