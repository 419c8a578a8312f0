/*
 * Turns a reading fraction into a whole percent, for example 0.257 into 25, and posts a dialog
 * update to the UI thread only when that percent changes; the shared ref holds the last value
 * shown.
 */
package com.lorlalio.ijvdisplay

import android.app.AlertDialog
import kotlin.jvm.internal.Ref

/** Aggiorna la finestra di attesa con la percentuale di lettura. */
internal class ProgressoLettura(
    private val ultimo: Ref.IntRef,
    private val activity: MainActivity,
    private val attesa: AlertDialog
) : (Double) -> Unit {
    override fun invoke(frazione: Double) {
        val percento = (frazione * 100).toInt()
        if (percento != ultimo.element) {
            ultimo.element = percento
            activity.runOnUiThread { attesa.setMessage(activity.getString(R.string.trk_lettura, percento)) }
        }
    }
}
