package com.lorlalio.ijvdisplay

// Nella demo ogni scrittura verso la radio riesce.
internal object DemoIgateScriviRadio : (ByteArray) -> Boolean {

    /**
     * Returns true for every packet, empty arrays included.
     */
    override fun invoke(it: ByteArray): Boolean = true
}
