// Stand-in for ML Kit digital ink recognition (com.google.mlkit:digital-ink-recognition, served by no
// registry here): only what ui/HandwriteDialog.kt calls. Ink is built as given; no recognizer model
// ships here, so recognition answers with no candidate.
package com.google.mlkit.vision.digitalink.recognition

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.RemoteModel

class DigitalInkRecognitionModelIdentifier private constructor(val languageTag: String) {
    companion object { val JA = DigitalInkRecognitionModelIdentifier("ja") }
}

class DigitalInkRecognitionModel private constructor(val modelIdentifier: DigitalInkRecognitionModelIdentifier) :
    RemoteModel("digital-ink-" + modelIdentifier.languageTag) {
    class Builder(private val id: DigitalInkRecognitionModelIdentifier) { fun build() = DigitalInkRecognitionModel(id) }
    companion object { fun builder(id: DigitalInkRecognitionModelIdentifier) = Builder(id) }
}

class DigitalInkRecognizerOptions private constructor(val model: DigitalInkRecognitionModel) {
    class Builder(private val model: DigitalInkRecognitionModel) { fun build() = DigitalInkRecognizerOptions(model) }
    companion object { fun builder(model: DigitalInkRecognitionModel) = Builder(model) }
}

class Ink private constructor(val strokes: List<Stroke>) {
    class Point private constructor(val x: Float, val y: Float, val timestamp: Long) {
        companion object { fun create(x: Float, y: Float, t: Long) = Point(x, y, t) }
    }
    class Stroke private constructor(val points: List<Point>) {
        class Builder {
            private val points = mutableListOf<Point>()
            fun addPoint(p: Point) = apply { points += p }
            fun build() = Stroke(points.toList())
        }
        companion object { fun builder() = Builder() }
    }
    class Builder {
        private val strokes = mutableListOf<Stroke>()
        fun addStroke(s: Stroke) = apply { strokes += s }
        fun build() = Ink(strokes.toList())
    }
    companion object { fun builder() = Builder() }
}

class RecognitionCandidate(val text: String)
class RecognitionResult(val candidates: List<RecognitionCandidate>)

/**
 * recognize hands back an already completed Task, whereas ML Kit's recognizer completes it in the
 * background. close releases nothing here, whereas ML Kit's frees the recognizer's resources.
 */
class DigitalInkRecognizer(val options: DigitalInkRecognizerOptions) : java.io.Closeable {
    fun recognize(ink: Ink): Task<RecognitionResult> = Tasks.forResult(RecognitionResult(emptyList()))
    override fun close() {}
}

object DigitalInkRecognition {
    fun getClient(options: DigitalInkRecognizerOptions) = DigitalInkRecognizer(options)
}
