package com.lorlalio.ijvdisplay.ingresso

/**
 * Una MACCHINA PER TELAIO binario: riconosce l'inizio di UN formato e
 * lo raccoglie fino al SUO terminatore. Il [Smistatore] la interroga a
 * inizio riga e, una volta iniziato il telaio, le passa tutti i byte.
 */
interface Telaio {
    /** Sotto quale genere smistare il telaio completo. */
    val tipo: TipoMessaggio

    /** Vero se il byte è l'inizio di QUESTO formato. */
    fun inizia(b: Byte): Boolean

    /**
     * Un byte dentro il formato, anche `\r` o `\n`. Sul terminatore
     * torna il telaio intero, altrimenti null.
     */
    fun aggiungi(b: Byte): ByteArray?

    /** Scarta il telaio in corso. */
    fun azzera()
}
