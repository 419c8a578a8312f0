package com.lorlalio.ijvdisplay.mappe

/**
 * Peso di una mappa in byte, con i segnali di mappa troppo grande e di
 * mappa vuota.
 */
data class PesoMappa(
    val byte: Int,
    val troppo: Boolean,
    val vuota: Boolean,
)
