package com.lorlalio.ijvdisplay.ingresso

/** Riceve i byte grezzi e i cambi di stato della sorgente. */
interface Ricevitore {
    fun onByte(buf: ByteArray, len: Int)
    /** [messaggio] e' il dettaglio dello stato o null. */
    fun onStato(stato: StatoSorgente, messaggio: String?)
}
