package com.evtaria.noryokudo.core

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Speech → text engine for Writing mode, powered by the Android SpeechRecognizer.
 *
 * While listening it tracks the input loudness and the peak on the way.
 * Results are delivered as a single best transcript.
 */
class JaSpeech(private val context: Context) : RecognitionListener {

    private val _transcript = MutableStateFlow("")      // best recognized text so far
    val transcript: StateFlow<String> = _transcript
    private val _recording = MutableStateFlow(false)
    val recording: StateFlow<Boolean> = _recording
    private val _level = MutableStateFlow(0f)           // raw RMS dB
    val level: StateFlow<Float> = _level
    var peakLevel = 0.0                                 // peak of the 0..1 level since start()
        private set
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private var recognizer: SpeechRecognizer? = null

    /** True when a speech recognition service exists on this device/emulator. */
    fun available(): Boolean = SpeechRecognizer.isRecognitionAvailable(context)

    fun start() {
        _error.value = null
        _transcript.value = ""
        peakLevel = 0.0
        // Fields are cleared before the availability check, so even a refused start drops the
        // previous transcript, error and peak.
        if (!available()) {
            _error.value = "Thiết bị chưa có dịch vụ nhận diện giọng nói."
            return
        }
        // Stops and destroys the previous recognizer before that reference is replaced below.
        release()
        val rec = SpeechRecognizer.createSpeechRecognizer(context).also {
            it.setRecognitionListener(this)
        }
        recognizer = rec
        // Japanese via the BCP-47 tag "ja-JP", free-form, with partial results.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ja-JP")
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ja-JP")
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            // Only one candidate is requested, and onResults reads just the first entry.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
        // Set before startListening. onEndOfSpeech, onError and onResults are what clear it again.
        _recording.value = true
        rec.startListening(intent)
    }

    fun stop() {
        recognizer?.stopListening()
        _recording.value = false
    }

    fun release() {
        recognizer?.destroy()
        recognizer = null
        _recording.value = false
    }

    // RecognitionListener
    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {
        _level.value = rmsdB
        // Track the monitor level + its peak over 0..1 (~rmsdB −2 quiet … 8 loud) for feedback.
        val n = ((rmsdB + 2f) / 10f).coerceIn(0f, 1f).toDouble()
        if (n > peakLevel) peakLevel = n
    }
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() { _recording.value = false }
    override fun onError(error: Int) {
        _recording.value = false
        _error.value = when (error) {
            SpeechRecognizer.ERROR_NO_MATCH,
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Không nghe rõ — nói lại to hơn."
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Chưa cấp quyền micro."
            SpeechRecognizer.ERROR_AUDIO -> "Lỗi thu âm."
            // Client errors clear the message instead of showing one.
            SpeechRecognizer.ERROR_CLIENT -> null
            else -> "Dịch vụ nhận diện lỗi ($error)."
        }
    }
    override fun onResults(results: Bundle?) {
        _recording.value = false
        val best = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()
        // A null bundle or an empty list leaves an empty transcript, replacing any partial text
        // shown earlier.
        _transcript.value = best ?: ""
    }
    override fun onPartialResults(partialResults: Bundle?) {
        // An empty partial list keeps the previous transcript rather than blanking it.
        partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.takeIf { it.isNotEmpty() }?.let { _transcript.value = it[0] }
    }
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
