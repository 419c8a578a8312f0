package com.lorlalio.ijvdisplay.wefax

import com.lorlalio.ijvdisplay.ingresso.Sorgente

/** Servizi che la schermata FAX chiede a chi la ospita. */
interface OspiteFax {
    /** Sorgente aperta, o null. */
    fun sorgenteAttuale(): Sorgente?
    /** Richiamato dopo i comandi della schermata FAX. */
    fun dopoComandi()
}
