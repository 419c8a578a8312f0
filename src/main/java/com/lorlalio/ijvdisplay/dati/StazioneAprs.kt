package com.lorlalio.ijvdisplay.dati

/** Una stazione APRS ricevuta, con l'ultima posizione/dato e quando è stata vista.
 * Lat/lon sono opzionali (dipende da cosa ha trasmesso la stazione).
 * Aggiornata un pacchetto alla volta (aggiorna()). */
class StazioneAprs(val nome: String) {
    var da = ""
    var lat: Double? = null
    var lon: Double? = null
    var altM = 0.0
    var speedKmh = 0.0
    /**
     * -1 means no course has been received.
     */
    var course = -1
    var testo = ""
    var stato = ""
    var symTab = ""; var symCode = ""
    /**
     * Used both to sort the list and to choose which station to evict.
     */
    var ultimaMs = 0L
    var ora = ""
    var pacchetti = 0           // quanti pacchetti APRS visti da questa stazione (da aggiorna())
    var micE: String? = null    // dati Mic-E, aggiornati insieme alla posizione
    var meteo: String? = null   // dati meteo, aggiornati insieme alla posizione
}
