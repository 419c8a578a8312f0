/*
 * Turns one text line into a Sonda position or null. Lines starting with '{' are treated as a JSON
 * object whose fields are pulled out by regex. Lines starting with "1/" are split into
 * slash-separated fields. Both paths reject an empty serial, the 0/0 position, latitudes beyond
 * ±90 and longitudes beyond ±180.
 */
package com.lorlalio.ijvdisplay.relay

import kotlin.math.abs

/**
 * Estrae le posizioni delle sonde da righe di testo: frame JSON con
 * type PAYLOAD_SUMMARY oppure righe separate da '/' che iniziano con "1/".
 * I campi JSON sono cercati con regex.
 */
object SondeTracker {

    /**
     * One accepted position. altM and kmh are 0.0 when their field is missing or not numeric, and
     * modello is "?" when empty.
     */
    class Sonda(
        val seriale: String,
        val modello: String,
        val freqMhz: String,
        val lat: Double,
        val lon: Double,
        val altM: Double,
        val kmh: Double,
        val rotta: Int,               // -1 = ignota
        val ora: String,              // HH:MM:SS o ""
        val tempC: Double?,           // null = non letta (non vale 0)
    )

    /** Legge una riga intercettata; null se non e' una frame di sonda valida. */
    fun leggi(pacchetto: String): Sonda? {
        /**
         * Trimming lets lines with leading spaces or a trailing newline pass the prefix tests.
         */
        val t = pacchetto.trim()
        return when {
            t.startsWith("{") -> rdz(t)
            t.startsWith("1/") -> mySondyGo(t)
            else -> null
        }
    }

    /**
     * Returns the first match anywhere in t, with a quoted value in group 1 or a bare number in
     * group 2. "freq":"403.5 MHz" gives "403.5 MHz" and "altitude": 1200 gives "1200". Values such
     * as true, null or a nested object do not match and give null.
     */
    private fun campo(t: String, nome: String): String? {
        // numeri (senza virgolette) o stringhe
        val m = Regex("\"" + nome + "\"\\s*:\\s*(?:\"([^\"]*)\"|([-+0-9.eE]+))")
            .find(t) ?: return null
        return (m.groups[1]?.value ?: m.groups[2]?.value)?.trim()
    }

    private fun rdz(t: String): Sonda? {
        // Only text up to the first '}' is searched, so fields after the first closing brace are
        // ignored. With no '}' the whole line is used.
        val frame = t.indexOf('}').let { if (it > 0) t.substring(0, it + 1) else t }
        if (campo(frame, "type") != "PAYLOAD_SUMMARY") return null
        val seriale = campo(frame, "callsign") ?: return null
        val lat = campo(frame, "latitude")?.toDoubleOrNull() ?: return null
        val lon = campo(frame, "longitude")?.toDoubleOrNull() ?: return null
        if (seriale.isEmpty()) return null
        if (lat == 0.0 && lon == 0.0) return null              // 0/0 = nessuna posizione
        if (abs(lat) > 90 || abs(lon) > 180) return null
        // For example, freq "403.5 MHz" becomes "403.5" and heading 123.7 becomes 123. Time
        // "12:34" becomes "" because only the HH:MM:SS form is kept.
        return Sonda(
            seriale = seriale,
            modello = campo(frame, "model").orEmpty().ifEmpty { "?" },
            freqMhz = (campo(frame, "freq") ?: "").replace("MHz", "").trim(),
            lat = lat, lon = lon,
            altM = campo(frame, "altitude")?.toDoubleOrNull() ?: 0.0,
            kmh = campo(frame, "speed")?.toDoubleOrNull() ?: 0.0,
            rotta = campo(frame, "heading")?.toDoubleOrNull()?.toInt() ?: -1,
            ora = campo(frame, "time").orEmpty()
                .takeIf { it.matches(Regex("^\\d\\d:\\d\\d:\\d\\d$")) }.orEmpty(),
            tempC = campo(frame, "temp")?.toDoubleOrNull(),
        )
    }

    // 1/<modello>/<freq>/<seriale>/<lat>/<lon>/<alt_m>/<kmh>/...
    private fun mySondyGo(t: String): Sonda? {
        // For "1/X/403.5/AB12/45.1/9.2/1200/30", the eight fields give serial AB12 at 45.1, 9.2
        // with 1200 m and 30 km/h. Fields after index 7 are ignored, and heading, time and
        // temperature are left unknown.
        val c = t.split('/')
        if (c.size < 8) return null
        val lat = c[4].toDoubleOrNull() ?: return null
        val lon = c[5].toDoubleOrNull() ?: return null
        val seriale = c[3].trim()
        if (seriale.isEmpty()) return null
        if (lat == 0.0 && lon == 0.0) return null
        if (abs(lat) > 90 || abs(lon) > 180) return null
        return Sonda(
            seriale = seriale,
            modello = c[1].trim().ifEmpty { "?" },
            freqMhz = c[2].trim(),
            lat = lat, lon = lon,
            altM = c[6].toDoubleOrNull() ?: 0.0,
            kmh = c[7].toDoubleOrNull() ?: 0.0,
            rotta = -1,
            ora = "",
            tempC = null,
        )
    }
}
