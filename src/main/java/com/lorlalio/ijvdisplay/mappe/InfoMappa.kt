package com.lorlalio.ijvdisplay.mappe

/**
 * Dati di intestazione di un file mappa: angolo sud-ovest in gradi (nel
 * file in milionesimi di grado) e dimensioni del foglio in km.
 */
data class InfoMappa(
    val sud: Double,
    val ovest: Double,
    val larghezzaKm: Double,
    val altezzaKm: Double,
)
