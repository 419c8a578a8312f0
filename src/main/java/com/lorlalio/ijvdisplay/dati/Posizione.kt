package com.lorlalio.ijvdisplay.dati

import kotlin.math.abs

/**
 * Turns free text into a point. It returns null for anything not understood or out of range.
 */
object Posizione {

    fun leggi(testo: String): LatLon? {
        // Via i caratteri invisibili di formato, poi ogni spazio (inclusi quelli
        // Unicode non-interrompibili, che Character.isWhitespace non considera)
        // diventa uno spazio normale
        val t = testo.filter { it.category != CharCategory.FORMAT }   // via gli invisibili
            .map { if (Character.isWhitespace(it) || Character.isSpaceChar(it)) ' ' else it }
            .joinToString("").trim()
        if (t.isEmpty()) return null

        // Locatore Maidenhead (es. JN61 o JN61kw): 4 o 6 caratteri, i primi due
        // lettere, i secondi due cifre - non può essere un numero "lat lon", quindi
        // si prova prima qui
        if ((t.length == 4 || t.length == 6) &&
            t[0].isAsciiLetter() && t[1].isAsciiLetter() &&
            t[2].isDigit() && t[3].isDigit()) {
            val s = t.uppercase()
            // Maidenhead fields only go from A to R, which makes 18 per axis.
            if (s[0] > 'R' || s[1] > 'R') return null
            // For "JN61", J=9 gives 9*20 - 180 + 6*2 = 12 and N=13 gives 130 - 90 + 1 = 41. The
            // square's centre is then 13.0, 41.5.
            val lon = (s[0] - 'A') * 20.0 - 180.0 + (s[2] - '0') * 2.0
            val lat = (s[1] - 'A') * 10.0 - 90.0 + (s[3] - '0')
            val lonCentro: Double
            val latCentro: Double
            if (t.length == 6) {
                val a = Character.toLowerCase(t[4])
                val b = Character.toLowerCase(t[5])
                if (a !in 'a'..'x' || b !in 'a'..'x') return null
                // A subsquare is 2/24 degrees of longitude by 1/24 of latitude, and half of each
                // is added to reach its centre.
                lonCentro = lon + ((a - 'a') * (2.0 / 24) + (1.0 / 24))
                latCentro = (b - 'a') * (1.0 / 24) + (0.5 / 24)
            } else {
                lonCentro = lon + 1.0
                latCentro = 0.5
            }
            return LatLon(lat + latCentro, lonCentro)
        }

        // lat/lon numeri: separati da spazio, punto e virgola o tab; la virgola
        // fa da separatore solo se non c'è altro
        var parti = t.split(' ', ';', '\t').filter { it.isNotEmpty() }
        // "45.5,9.2" has no other separator, so it is split on the comma. "45,5 9,2" instead keeps
        // the decimal commas. A bare "45,5" reads as 45 and 5.
        if (parti.size == 1) parti = t.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        if (parti.size != 2) return null
        val lat = parti[0].numero() ?: return null
        val lon = parti[1].numero() ?: return null
        if (abs(lat) > 90 || abs(lon) > 180) return null
        return LatLon(lat, lon)
    }

    /**
     * Strips the comma left by "45.5, 9.2" and accepts a comma as the decimal mark.
     */
    private fun String.numero(): Double? = trimEnd(',').replace(',', '.').toDoubleOrNull()

    private fun Char.isAsciiLetter() = this in 'A'..'Z' || this in 'a'..'z'

    /** Locatore Maidenhead a 6 caratteri (es. "JN61kw") di un punto. */
    fun locatore(p: LatLon): String {
        val lng = p.lon + 180.0
        val lat = p.lat + 90.0
        // coerceIn keeps lat 90 or lon 180 in the last field and square instead of running past
        // 'R' or '9'.
        val f1 = (lng / 20).toInt().coerceIn(0, 17); val f2 = (lat / 10).toInt().coerceIn(0, 17)
        val q1 = ((lng % 20) / 2).toInt().coerceIn(0, 9); val q2 = (lat % 10).toInt().coerceIn(0, 9)
        val sx = ((lng % 2) * 12).toInt().coerceIn(0, 23); val sy = ((lat % 1) * 24).toInt().coerceIn(0, 23)
        val s = ("" + ('A' + f1) + ('A' + f2) + ('0' + q1) + ('0' + q2) +
                 ('a' + sx) + ('a' + sy)).uppercase()
        // Uppercases the field and square and lowercases the subsquare, as in "JN61kw".
        return s.substring(0, 4) + s.substring(4).lowercase()
    }
}
