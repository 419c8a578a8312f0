/*
 * Turns a reading fraction into a whole percent, for example 0.257 into 25, and posts a dialog
 * update to the UI thread only when that percent changes; [ultimo] holds the last value shown.
 */
package com.lorlalio.ijvdisplay

import android.app.AlertDialog

/** Aggiorna la finestra di attesa con la percentuale di lettura. */
internal class ProgressoLettura(
    private val activity: MainActivity,
    private val attesa: AlertDialog
) : (Double) -> Unit {
    private var ultimo = -1

    override fun invoke(frazione: Double) {
        val percento = (frazione * 100).toInt()
        if (percento != ultimo) {
            ultimo = percento
            activity.runOnUiThread { attesa.setMessage(activity.getString(R.string.trk_lettura, percento)) }
        }
    }
}
