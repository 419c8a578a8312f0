package com.lorlalio.ijvdisplay.sstv

import com.lorlalio.ijvdisplay.ingresso.Sorgente
import java.io.File

/** Servizi che la schermata SSTV chiede a chi la ospita. */
interface OspiteSstv {
    /** Chiede uno scatto alla fotocamera. */
    fun chiediFotocamera()
    /** Chiede un'immagine dal rullino. */
    fun chiediImmagine()
    /** Frequenza SSTV attuale. */
    fun frequenzaSstv(): Long
    /** Sorgente attiva, o null. */
    fun sorgenteAttuale(): Sorgente?
    /** "Salva come..." per il file [f]. */
    fun salvaCome(f: File)
    /** Richiamato dopo i comandi della schermata SSTV. */
    fun dopoComandi()
    /** Condivide il file [f]. */
    fun condividi(f: File)
}
