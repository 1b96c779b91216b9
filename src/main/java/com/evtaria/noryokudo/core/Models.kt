package com.evtaria.noryokudo.core

import java.time.Instant

/** Whether the user's VIP is in effect; an unparsable expiry date counts as active. */
val UserDTO.vipActive: Boolean
    get() {
        if (!isVip) return false
        val exp = vipExpiresAt ?: return true   // no expiry date
        return runCatching { Instant.parse(exp).isAfter(Instant.now()) }.getOrDefault(true)
    }
