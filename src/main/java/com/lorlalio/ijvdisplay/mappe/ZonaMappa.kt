package com.lorlalio.ijvdisplay.mappe

import kotlin.math.PI
import kotlin.math.cos

/** Una zona rettangolare, con i bordi in gradi. */
data class ZonaMappa(
    val sud: Double,
    val ovest: Double,
    val nord: Double,
    val est: Double,
) {
    /** Quanti chilometri sono la zona: in altezza è fisso, in larghezza dipende
     *  da quanto sei lontano dall'equatore. */
    val altezzaKm: Double get() = (nord - sud) * 111.32

    /**
     * One degree of longitude shrinks with the cosine of the middle latitude. At 60° that gives
     * 111.32 × 0.5 ≈ 55.7 km.
     */
    val larghezzaKm: Double
        get() = (est - ovest) * 111.32 *
                cos((sud + nord) / 2 * PI / 180)

    /**
     * This is a flat rectangle approximation.
     */
    val kmq: Double get() = altezzaKm * larghezzaKm
}
