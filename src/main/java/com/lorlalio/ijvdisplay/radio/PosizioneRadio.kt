/*
 * Encodes decimal coordinates as the radio's fixed 18-character position text and parses that text
 * back. The text is written only when the stored value lies at least VICINA_METRI away. scrivi
 * reads the current text through leggi and compares it with metri. To change it, scrivi reads all
 * of sector 0, patches the text in place, writes the sector back and re-reads it to verify.
 */
package com.lorlalio.ijvdisplay.radio

import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToLong

/**
 * La posizione fissa della radio: un testo ASCII di 18 caratteri "GGPP.ppN/GGGPP.ppE"
 * all'indirizzo fisso 0x1B0 del settore 0, letto e riscritto tramite la sessione dati
 * di [LinkV6].
 */
object PosizioneRadio {
    const val INDIRIZZO = 0x01B0L
    const val LUNGHEZZA = 18

    /** Sotto questa distanza il valore in radio si considera già quello scelto: niente scrittura. */
    const val VICINA_METRI = 100.0

    /** "GGPP.ppN/GGGPP.ppE": latitudine a 2 cifre di gradi, longitudine a 3, primi con 2
     *  decimali, niente spazi. */
    fun formatta(lat: Double, lon: Double): String {
        return parte(lat, 2, 'N', 'S') + "/" + parte(lon, 3, 'E', 'W')
    }

    private fun parte(v: Double, cifre: Int, piu: Char, meno: Char): String {
        // Rounding happens once, to hundredths of a minute, before splitting, so a carry lands in
        // minutes or degrees and never prints 60 minutes; e.g. 9.19 gives 55140, which is 9
        // degrees, 11 minutes and 40 hundredths: "00911.40E".
        val centesimi = (abs(v) * 6000.0).roundToLong()   // tutto in unità da 1/100 di primo
        val gradi = centesimi / 6000
        val primi = (centesimi % 6000) / 100
        val centesimiPrimo = centesimi % 100
        val segno = if (v < 0) meno else piu
        return "%0${cifre}d%02d.%02d%c".format(Locale.US, gradi, primi, centesimiPrimo, segno)
    }

    /** Legge latitudine e longitudine (decimali) dal formato "GGPP.ppN/GGGPP.ppE"; null se
     *  è diverso (allora si scrive comunque sopra). */
    fun leggi(b: ByteArray): Pair<Double, Double>? {
        if (b.size < LUNGHEZZA) return null
        val s = String(b, 0, LUNGHEZZA, Charsets.ISO_8859_1)
        // punti a 4 e 14, "/" a 8, cifre a 0-3, 5-6, 9-13, 15-16, i due emisferi a 7 e 17
        if (s[4] != '.' || s[8] != '/' || s[14] != '.') return null
        if ((s[7] != 'N' && s[7] != 'S') || (s[17] != 'E' && s[17] != 'W')) return null
        val cifre = intArrayOf(0, 1, 2, 3, 5, 6, 9, 10, 11, 12, 13, 15, 16)
        for (i in cifre) if (s[i] !in '0'..'9') return null
        if (s[2] > '5' || s[12] > '5') return null   // primi prima del punto: 0..59
        // Example: "4530.00N/00911.40E" gives 45 + 30.00/60 = 45.5 north and 9 + 11.40/60 = 9.19
        // east.
        val gradiLat = s.substring(0, 2).toInt() + s.substring(2, 7).toDouble() / 60.0
        val gradiLon = s.substring(9, 12).toInt() + s.substring(12, 17).toDouble() / 60.0
        val lat = if (s[7] == 'S') -gradiLat else gradiLat
        val lon = if (s[17] == 'W') -gradiLon else gradiLon
        return lat to lon
    }

    /** Distanza in metri tra due punti (lat, lon decimali): approssimazione
     *  equirettangolare, adatta a brevi distanze. */
    fun metri(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val avgLat = Math.toRadians((a.first + b.first) / 2)
        val dx = Math.toRadians(a.second - b.second) * cos(avgLat)
        val dy = Math.toRadians(a.first - b.first)
        return 6_371_000.0 * hypot(dx, dy)
    }

    /**
     * Scrive la posizione a 0x1B0 se è davvero cambiata (confronto col valore già in
     * radio). Riscrive il settore 0 per intero -- letto prima per non cancellare il resto --
     * e lo rilegge per verificare.
     * Ritorna true se ha scritto, false se era già quella, lancia ScritturaFallita
     * se la lettura di verifica non combacia.
     */
    fun scrivi(link: LinkV6, lat: Double, lon: Double): Boolean {
        // A stored value that does not parse skips the comparison and is always overwritten. One
        // hundredth of a minute is about 18.5 m of latitude, well under VICINA_METRI, so
        // coordinates that round to the same text never trigger a rewrite.
        val codificato = formatta(lat, lon).toByteArray(Charsets.US_ASCII)
        // Già quella?
        leggi(link.leggiDati(INDIRIZZO, LUNGHEZZA))?.let { gia ->
            if (metri(gia, lat to lon) < VICINA_METRI) return false
        }
        // scriviSettore replaces the whole sector, so the 4096 bytes are read first to keep
        // everything outside the 18 characters unchanged.
        val settore = link.leggiDati(0, LinkV6.SETTORE)
        codificato.copyInto(settore, INDIRIZZO.toInt())   // 18 caratteri da 0x1B0
        link.scriviSettore(0, settore)
        if (!link.leggiDati(0, LinkV6.SETTORE).contentEquals(settore)) throw ScritturaFallita()
        return true
    }
}
