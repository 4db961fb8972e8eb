/*
 * Closed set of update-check states; because the class is sealed, a when over it can be
 * exhaustive, and four of the seven states carry data.
 */
package com.brarelor.app.ui

import com.brarelor.app.data.Updater
import java.io.File

/** Update-check state. */
sealed class UpdateState {
    object Idle : UpdateState()
    object Checking : UpdateState()
    data class Found(val m: Updater.Manifest) : UpdateState()
    data class Downloading(val read: Long, val total: Long) : UpdateState()
    data class Downloaded(val file: File) : UpdateState()
    object Latest : UpdateState()
    data class Error(val msg: String) : UpdateState()
}
