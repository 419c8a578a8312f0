package com.lorlalio.ijvdisplay

// Nella demo ogni pacchetto è accettato.
internal object DemoIgateFiltro : (ByteArray) -> Boolean {

    /**
     * Returns true for every packet, empty arrays included.
     */
    override fun invoke(it: ByteArray): Boolean = true
}
