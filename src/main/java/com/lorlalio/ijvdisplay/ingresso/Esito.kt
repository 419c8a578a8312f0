package com.lorlalio.ijvdisplay.ingresso

/** Esito del riconoscimento di un modulo e la Vista da usare. */
data class Esito(
    val modulo: String,
    val vista: Vista,
    /** Vero se il modulo è stato dichiarato esplicitamente. */
    val esplicito: Boolean,
    val freqHz: Long? = null,
    val fine: Boolean = false,
)
