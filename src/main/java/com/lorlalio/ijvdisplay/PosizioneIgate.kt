/*
 * Gives own latitude and longitude only when beacon is set; otherwise, or with no position, null.
 */
package com.lorlalio.ijvdisplay

internal class PosizioneIgate(
    private val beacon: Boolean,
    private val activity: MainActivity) : () -> Pair<Double, Double>? {

    override fun invoke(): Pair<Double, Double>? =
        if (beacon) activity.mypos?.let { it.lat to it.lon } else null
}
