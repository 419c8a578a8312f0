package com.lorlalio.ijvdisplay.radar

import com.lorlalio.ijvdisplay.dati.LatLon

/** Una stazione sentita dal radar */
class StazioneRadar(
    val nome: String,
    var pos: LatLon,
    var symTab: String,     // tabella del simbolo APRS
    var symCode: String,
    var ultimaMs: Long      // ora (ms) dell'ultimo pacchetto
)
