package com.evtaria.noryokudo.core

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

/**
 * Japanese text-to-speech (ja-JP) on Android's TextToSpeech. [init] runs once at start; until the
 * engine is ready [canSpeak] stays false and calls are dropped.
 */
object JaTts {
    private var tts: TextToSpeech? = null
    private val texts = mutableMapOf<String, String>()
    private var seq = 0
    private var lastOfSequence: String? = null

    /** True once the engine took the Japanese voice; Compose state, so screens can key on it. */
    var canSpeak by mutableStateOf(false)
        private set

    /** The utterance being spoken and the inclusive range of it being read now (karaoke). */
    var speakingText by mutableStateOf<String?>(null)
        private set
    var spokenRange by mutableStateOf<IntRange?>(null)
        private set

    /** Called once when the last text of a [speakSequence] has been spoken. */
    var onSequenceEnd: (() -> Unit)? = null

    val isSpeaking: Boolean get() = tts?.isSpeaking == true

    fun init(context: Context) {
        if (tts != null) return
        tts = TextToSpeech(context.applicationContext) { status ->
            val engine = tts ?: return@TextToSpeech
            engine.setOnUtteranceProgressListener(progress)
            canSpeak = status == TextToSpeech.SUCCESS &&
                engine.setLanguage(Locale.JAPAN) >= TextToSpeech.LANG_AVAILABLE
        }
    }

    fun speak(text: String) = speakSequence(listOf(text))

    /** Speaks [items] one after another, replacing whatever is being spoken. */
    fun speakSequence(items: List<String>) {
        val engine = tts ?: return
        texts.clear()
        lastOfSequence = null
        items.filter { it.isNotBlank() }.forEachIndexed { i, text ->
            val id = "nk-${seq++}"
            texts[id] = text
            lastOfSequence = id
            engine.speak(text, if (i == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, id)
        }
    }

    fun stop() {
        lastOfSequence = null
        tts?.stop()
        speakingText = null
        spokenRange = null
    }

    private val progress = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) {
            speakingText = texts[utteranceId]
            spokenRange = null
        }

        override fun onRangeStart(utteranceId: String?, start: Int, end: Int, frame: Int) {
            spokenRange = start until end
        }

        override fun onDone(utteranceId: String?) {
            spokenRange = null
            if (utteranceId != null && utteranceId == lastOfSequence) {
                speakingText = null
                lastOfSequence = null
                onSequenceEnd?.invoke()
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) = onDone(utteranceId)
    }
}
