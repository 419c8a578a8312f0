package com.lorlalio.ijvdisplay.aprs

/** Pacchetto APRS ricevuto, in una delle sue forme. */
sealed class AprsPacchetto {
    abstract val da: String
    /**
     * Posizione has no sender field of its own; da comes from pos.src, so the two always agree.
     */
    class Posizione(val pos: AprsPos) : AprsPacchetto() { override val da get() = pos.src }
    class Testo(override val da: String, val a: String, val testo: String, val tipo: TipoTesto) : AprsPacchetto()
    class Stato(override val da: String, val testo: String) : AprsPacchetto()
}
