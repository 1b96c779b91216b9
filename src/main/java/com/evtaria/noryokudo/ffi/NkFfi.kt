package com.evtaria.noryokudo.ffi

/** JNI bridge into the native `noryokudo` library. Kept thin — one `external fun`
 *  per native entry point. Results come back as strings. */
object NkFfi {
    /**
     * Runs on first use of NkFfi, before any external call; a missing library throws
     * UnsatisfiedLinkError.
     */
    init { System.loadLibrary("noryokudo") }

    /**
     * JNI binds by package, object and function name; renaming any of these breaks the native
     * link.
     */
    external fun initDb(path: String): String
    external fun conjugate(expression: String, reading: String, posJson: String): String
    external fun calculateFsrs(
        stability: Float, difficulty: Float, rating: Int, reps: Int, elapsedDays: Float,
    ): String

    // ── SRS vault ──
    external fun vaultUpsert(
        itemType: String, itemKey: String, termDisplay: String,
        reading: String, hanViet: String, meaning: String, level: String,
    ): String
    external fun vaultReview(
        itemType: String, itemKey: String, termDisplay: String,
        level: String, rating: Int, nowUnix: Double,
    ): String
    external fun vaultApply(itemType: String, itemKey: String, stateJson: String): String
    external fun vaultDue(level: String, itemType: String, limit: Int, nowUnix: Double): String
    external fun vaultState(itemType: String, itemKey: String): String
    external fun vaultDelete(itemType: String, itemKey: String): String
}
