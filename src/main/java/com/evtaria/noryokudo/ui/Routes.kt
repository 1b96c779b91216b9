package com.evtaria.noryokudo.ui

/** Navigation route names used by the app. */
object Routes {
    const val AUTH = "auth"
    const val HOME = "home"
    const val RAPID = "rapid"
    const val REVIEW = "review"
    /**
     * Builds the concrete path, e.g. lesson(3) gives "lesson/3".
     */
    fun lesson(lessonNo: Int) = "lesson/$lessonNo"
}
