package com.lorlalio.ijvdisplay.ingresso

sealed class Messaggio(val tipo: TipoMessaggio) {
    /** Riga di testo. */
    class Riga(tipo: TipoMessaggio, val testo: String) : Messaggio(tipo)
    /** Payload binario con un [annuncio] opzionale. */
    class Binario(tipo: TipoMessaggio, val dati: ByteArray, val annuncio: String = "") : Messaggio(tipo)
}
