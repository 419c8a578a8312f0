package com.lorlalio.ijvdisplay.aprs

/** Una posizione APRS decodificata. */
data class AprsPos(
    val src: String, val name: String,
    val lat: Double, val lon: Double,
    val altM: Double, val speedKmh: Double, val course: Int,
    val symTab: String, val symCode: String,
    val kind: Int, val category: Int,
    val comment: String, val time: String,
    val vsMs: Double?,
    val testo: String = "",
    // Dati Mic-E; null = non Mic-E.
    val micE: String? = null,
    // Dati meteo della stazione; null = non meteo.
    val meteo: String? = null
) {
    /** Sonda: simbolo "O" con velocità verticale nota. */
    val isSonde get() = symCode == "O" && vsMs != null
}
