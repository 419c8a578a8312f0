package com.lorlalio.ijvdisplay.percorso

/**
 * Un punto registrato durante il viaggio: coordinate, quota (se nota) e istante UTC in
 * millisecondi (null se non si conosce l'ora).
 */
data class PuntoPercorso(val lat: Double, val lon: Double, val alt: Int?, val utcMs: Long?)
