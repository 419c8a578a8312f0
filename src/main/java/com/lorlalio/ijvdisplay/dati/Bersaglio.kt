/*
 * Holds the state of one tracked moving target: position, motion, APRS symbol, bounded track
 * history, recorded maxima and receive timers. Motion and heading come from parsing the heading
 * text, and a single reset clears the maxima together.
 */
package com.lorlalio.ijvdisplay.dati

import com.lorlalio.ijvdisplay.ais.Nave

/** Un bersaglio mobile (APRS, sonda o nave AIS). */
class Bersaglio(val nome: String) {
    var lat = 0.0; var lon = 0.0
    var speedKmh = 0.0; var heading = "---"; var vspeed = 0.0; var altezza = 0.0
    var modello = ""; var freq = ""; var time = ""; var src = ""
    var symTab = ""; var symCode = ""            // simbolo APRS (tabella e codice)
    var nave: Nave? = null
    val traccia = ArrayList<LatLon>()
    var dalServer = false
    var ultimaRotta: Double? = null
    /**
     * True only at 1 km/h or more with a numeric heading, so the default "---" always keeps it
     * false.
     */
    val inMoto: Boolean get() = speedKmh >= 1.0 && rotta != null   // ruota l'icona solo se non fermo
    var infoWindow = false                       // callout dell'icona aperto (tap)
    var icona: Icona = Icona.APRS_FISSA
    var maxHSpeed = 0.0; var maxAltHSpeed = 0.0
    var maxVsUp = 0.0; var maxAltVsUp = 0.0
    var maxVsDn = 0.0; var maxAltVsDn = 0.0
    var altezzaPrec = 0.0; var tempoPrec = 0L; var contaPunti = 0L
    var maxAltezza = 0.0
    var timeoutRx = false; var ultimoRxMs = 0L; var ultimoRadioMs = 0L; var failCount = 0

    val rotta: Double? get() = heading.toDoubleOrNull()

    fun aggiungiPunto(p: LatLon, max: Int) {
        // Once size exceeds max, the oldest point is dropped, while contaPunti keeps counting
        // every point ever added.
        traccia.add(p); if (traccia.size > max) traccia.removeAt(0); contaPunti++
    }

    /**
     * An empty model counts as neither a probe nor a ship.
     */
    val isSonda: Boolean get() = modello.isNotEmpty() && modello != "APRS" && modello != "AIS"
    val isNave: Boolean get() = modello == "AIS"

    /** Azzera i valori istantanei e i massimi registrati. */
    fun azzeraIstantanei() {
        // tempoPrec, contaPunti and traccia are left untouched by this reset.
        altezzaPrec = 0.0
        maxAltezza = 0.0
        maxHSpeed = 0.0
        maxAltHSpeed = 0.0
        maxVsUp = 0.0
        maxAltVsUp = 0.0
        maxVsDn = 0.0
        maxAltVsDn = 0.0
    }
}
