/*
 * Sends command bytes to the radio and reads replies within a timeout.
 */
package com.lorlalio.ijvdisplay.radio

/**
 * Astrazione del "filo" verso la radio: scrivi i byte di un comando,
 * leggi la risposta fino al timeout.
 */
interface FiloRadio {
    fun scrivi(dati: ByteArray)
    fun leggi(attesaMs: Int): ByteArray
}
