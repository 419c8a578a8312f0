package com.lorlalio.ijvdisplay.radio

/**
 * Informazioni sul firmware della radio.
 */
class InfoV6(
    val formato: Int,
    val servizi: Int,
    val tabelle: Int,
    val variante: Int,
    val modello: Int,
    val collegamentoDati: Boolean,
    val uid: Boolean
) {
    /** Nome del modello derivato da [modello]. */
    val nomeModello: String
        get() = when (modello) {
            // Any modello other than 1 or 2, including 0 or negatives, gets the plain "UV-K5"
            // name.
            1 -> "UV-K5 V3"
            2 -> "UV-K1"
            else -> "UV-K5"
        }

    /** true se il firmware supporta i comandi dei moduli (servizi >= 23). */
    val comandiModuli: Boolean
        get() = servizi >= LinkV6.APP_SERVICES
}
