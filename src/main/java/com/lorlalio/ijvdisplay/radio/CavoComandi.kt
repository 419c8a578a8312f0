package com.lorlalio.ijvdisplay.radio

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lucchetto per l'uso esclusivo del cavo comandi: chi lo prende con
 * [prendi] lo deve rilasciare con [lascia].
 */
object CavoComandi {
    /**
     * compareAndSet lets only one caller take the cable until lascia clears the flag.
     */
    private val occupato = AtomicBoolean(false)

    /** true se il gruppo chiamante ha preso il cavo; false se un altro lo usa */
    fun prendi(): Boolean = occupato.compareAndSet(false, true)

    /** rilascia il cavo */
    fun lascia() {
        occupato.set(false)
    }
}
