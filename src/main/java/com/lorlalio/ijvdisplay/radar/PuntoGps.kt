package com.lorlalio.ijvdisplay.radar

import com.lorlalio.ijvdisplay.dati.LatLon

/** Un fix GPS ricevuto dalla radio (modulo GPS). */
data class PuntoGps(
    val fix: String,
    val pos: LatLon,
    val altM: Int?,
    val kmh: Int?,
    val rotta: Int?,
    val sat: Int?,
    val utc: String,
    val oraMs: Long
)
