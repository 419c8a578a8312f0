package com.lorlalio.ijvdisplay.ais

/** Una nave rilevata via AIS. */
class Nave(val mmsi: Long) {
    var tipoNave = 0
    var nome = ""
    var nominativo = ""
    var destinazione = ""
    var classeB = false       // unità Classe B
    var stato = 15
    /**
     * Position and motion fields start null and stay so until assigned, so readers must check for
     * null first.
     */
    var lat: Double? = null
    var lon: Double? = null
    var sogNodi: Double? = null
    var cog: Double? = null   // rotta sul fondo (COG)
    var prua: Int? = null     // prua (heading)
    var canale = ' '

    /** Nome se noto, altrimenti il MMSI. */
    val etichetta: String get() = if (nome.isEmpty()) mmsi.toString() else nome
}
