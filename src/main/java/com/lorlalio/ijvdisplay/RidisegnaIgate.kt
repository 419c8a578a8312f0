/*
 * Callback that forwards each call to the activity's ridisegnaIgate.
 */
package com.lorlalio.ijvdisplay

internal class RidisegnaIgate(
    private val activity: MainActivity) : () -> Unit {

    override fun invoke() { activity.ridisegnaIgate() }
}
