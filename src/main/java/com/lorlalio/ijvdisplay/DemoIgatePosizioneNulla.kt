package com.lorlalio.ijvdisplay

// Nella demo non si fornisce alcuna posizione.
internal object DemoIgatePosizioneNulla : () -> Pair<Double, Double>? {

    /**
     * Always null, whatever the state of the activity.
     */
    override fun invoke(): Pair<Double, Double>? = null
}
