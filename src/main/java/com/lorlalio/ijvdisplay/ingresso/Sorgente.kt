package com.lorlalio.ijvdisplay.ingresso

import java.io.IOException

/**
 * Da dove arrivano i byte. È DUPLEX: [scrivi] manda dati alla sorgente
 * mentre la ricezione prosegue.
 */
interface Sorgente {
    val nome: String
    val aperta: Boolean

    /** Avvia la ricezione: byte e stato vanno a [ricevuti]. */
    fun avvia(ricevuti: Ricevitore)
    /** Scrive alla sorgente; vero se è andato. */
    fun scrivi(dati: ByteArray): Boolean
    /** Chiede di chiudere. */
    fun ferma()
    /** Apre il canale dei comandi; falso se non c'è. */
    fun apriComandi(): Boolean = false
    /** Legge dal canale dei comandi aspettando fino a [attesaMs] millisecondi; vuoto = nessun dato. */
    @Throws(IOException::class)
    fun leggiComandi(attesaMs: Int): ByteArray = ByteArray(0)
    /**
     * This does nothing by default, matching apriComandi returning false when there is no command
     * channel.
     */
    fun chiudiComandi() {}
}
