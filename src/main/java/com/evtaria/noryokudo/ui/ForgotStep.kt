package com.evtaria.noryokudo.ui

/**
 * Stages of the password reset flow: enter email, reset, done.
 */
private enum class ForgotStep { EMAIL, RESET, DONE }
