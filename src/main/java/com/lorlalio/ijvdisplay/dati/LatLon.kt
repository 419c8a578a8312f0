package com.lorlalio.ijvdisplay.dati

/** Coppia latitudine/longitudine in gradi decimali. */
data class LatLon(val lat: Double, val lon: Double)
