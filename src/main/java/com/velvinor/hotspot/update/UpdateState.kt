/*
 * Models an app update's stages as one sealed set of states; most carry the UpdateInfo, and Ready
 * and NeedsPermission also hold a File.
 */
package com.velvinor.hotspot.update

import java.io.File

/** حالة التحديث. */
sealed interface UpdateState {
    /**
     * Stages with no data are data objects, so each has one instance.
     */
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Available(val info: UpdateInfo) : UpdateState
    data class Downloading(val info: UpdateInfo, val progress: Float) : UpdateState
    data class Ready(val info: UpdateInfo, val file: File) : UpdateState
    data class NeedsPermission(val info: UpdateInfo, val file: File) : UpdateState
    data class Installing(val info: UpdateInfo) : UpdateState

    /** فشل موصوف برسالة — [info] قد يكون null. */
    data class Failed(val info: UpdateInfo?, val message: String) : UpdateState
}
