/*
 * Callback bound to one Vista that asks the activity to show it.
 */
package com.lorlalio.ijvdisplay

import com.lorlalio.ijvdisplay.ingresso.Vista

internal class RiquadroMostra(
    private val activity: MainActivity,
    private val v: Vista) : () -> Unit {

    override fun invoke() { activity.mostraVista(v) }
}
