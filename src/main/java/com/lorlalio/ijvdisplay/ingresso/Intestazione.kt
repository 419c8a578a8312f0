package com.lorlalio.ijvdisplay.ingresso

/** Intestazione parsata di una trama IJV. */
data class Intestazione(
    val modulo: String,
    val versione: String,
    val chiavi: Map<String, String>,
    val fine: Boolean,
    val parole: List<String>,
) {
    /**
     * Null when f is absent or not a whole number.
     */
    val freqHz: Long? get() = chiavi["f"]?.toLongOrNull()
}
