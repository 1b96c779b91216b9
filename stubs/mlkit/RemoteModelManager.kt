// Stand-in for ML Kit's model manager (com.google.mlkit, served by no registry here): only what
// ui/HandwriteDialog.kt calls. A model "downloads" at once and counts as downloaded from then on.
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

abstract class RemoteModel(val modelName: String)

class DownloadConditions {
    class Builder { fun build() = DownloadConditions() }
}

class RemoteModelManager private constructor() {
    private val downloaded = java.util.Collections.synchronizedSet(mutableSetOf<String>())

    fun isModelDownloaded(model: RemoteModel): Task<Boolean> = Tasks.forResult(model.modelName in downloaded)

    fun download(model: RemoteModel, conditions: DownloadConditions): Task<Void?> {
        downloaded += model.modelName
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = RemoteModelManager()
        fun getInstance() = instance
    }
}
