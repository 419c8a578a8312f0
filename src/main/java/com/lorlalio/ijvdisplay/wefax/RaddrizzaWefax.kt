package com.lorlalio.ijvdisplay.wefax

import kotlin.math.absoluteValue

/**
 * Raddrizza la carta WEFAX inclinata: misura la pendenza tra le righe e
 * ricampiona le righe spostandole di conseguenza.
 */
object RaddrizzaWefax {

    /**
     * La riga k comincia nei dati a k·(w + [pendenza]) + [inizio], con
     * interpolazione lineare; quel che cade fuori dai dati è bianco.
     */
    fun raddrizza(grigio: ByteArray, w: Int, h: Int, pendenza: Double, inizio: Double): ByteArray {
        val out = ByteArray(w * h)
        // w·h is taken as Long so the bounds test cannot overflow Int.
        val tot = w.toLong() * h
        for (k in 0 until h) {
            // Example: with w 904, pendenza 1.5 and inizio 0, row 2 starts at 1811 in the data.
            val spost = k * (w + pendenza) + inizio
            for (x in 0 until w) {
                val v = x + spost
                val v0 = Math.floor(v).toLong()
                val f = v - v0
                // Both neighbours must lie inside the data, otherwise the point is white.
                out[k * w + x] = if (v0 >= 0 && v0 + 1 < tot) {
                    val i = v0.toInt()
                    // This is a linear blend of the two neighbours, rounded half to even by rint.
                    Math.rint((grigio[i].toInt() and 0xFF) * (1 - f) +
                              (grigio[i + 1].toInt() and 0xFF) * f).toInt().toByte()
                } else 0xFF.toByte()
            }
        }
        return out
    }

    /** Pendenza massima cercata, in punti per riga. */
    const val PENDENZA_MASSIMA = 40

    /**
     * Pendenza proposta: prima tra righe vicine, poi affinata tra righe a 2, 4,
     * … 32 righe di distanza; il risultato è la mediana delle stime affinate.
     */
    fun proponi(grigio: ByteArray, w: Int, h: Int): Double {
        val righe = Array(h) { DoubleArray(w) }
        val buone = BooleanArray(h) { k -> centra(grigio, k * w, w, righe[k]) }
        // The coarse pass compares adjacent rows within ±40 points. No usable pair means zero
        // slope.
        var pend = mediana(righe, buone, w, 1, -PENDENZA_MASSIMA, PENDENZA_MASSIMA) ?: return 0.0
        val prese = ArrayList<Double>()
        var n = 2
        // The gap doubles 2, 4, … 32 and must stay below a quarter of the rows.
        while (n <= 32 && n < h / 4) {
            // Example: pend 1.5 and n 4 predict a shift of 6, searched in 3..9.
            val previsto = lontanoDaZero(pend * n)
            val mezza = n / 2 + 1
            // La finestra di ricerca deve restare entro mezza riga.
            if (previsto.absoluteValue + mezza >= w / 2) break
            // Refined passes need at least 8 votes. Dividing by n turns the shift back into points
            // per row.
            pend = (mediana(righe, buone, w, n, previsto - mezza, previsto + mezza, 8) ?: break) / n
            prese += pend
            n *= 2
        }
        // The result is the median of the refined slopes, or the coarse slope when no refinement
        // succeeded.
        return if (prese.isEmpty()) pend else prese.sorted().let { if (it.size % 2 == 1) it[it.size / 2] else (it[it.size / 2 - 1] + it[it.size / 2]) / 2 }
    }

    /** Arrotonda all'intero più vicino, con le metà lontano da zero. */
    private fun lontanoDaZero(v: Double): Int =
        (if (v >= 0.0) Math.floor(v + 0.5) else -Math.floor(-v + 0.5)).toInt()

    /**
     * Toglie alla riga la sua media e la scrive in [fuori]; vero se la riga
     * varia abbastanza da servire alla misura.
     */
    private fun centra(grigio: ByteArray, da: Int, w: Int, fuori: DoubleArray): Boolean {
        var media = 0.0
        for (x in 0 until w) media += grigio[da + x].toInt() and 0xFF
        media /= w
        // Rows with a variance of 4 or less (about 2 gray levels of spread) are left out of the
        // measure.
        var potenza = 0.0
        for (x in 0 until w) {
            val v = (grigio[da + x].toInt() and 0xFF) - media
            fuori[x] = v
            potenza += v * v
        }
        // Riga quasi uniforme: non serve alla misura.
        return potenza / w > 4.0
    }

    /**
     * Mediana degli slittamenti, cercati nella banda `[da, a]`, che danno la
     * massima correlazione tra ogni riga e quella [n] righe più sotto. Null se
     * le misure buone sono meno di [minimo].
     */
    private fun mediana(
        righe: Array<DoubleArray>, buone: BooleanArray, w: Int,
        n: Int, da: Int, a: Int, minimo: Int = 1,
    ): Double? {
        val voti = ArrayList<Int>()
        // Only pairs where both rows vary enough cast a vote.
        for (r in 0 until righe.size - n) {
            if (!buone[r] || !buone[r + n]) continue
            val su = righe[r]; val giu = righe[r + n]
            var migliore = da
            var forza = -Double.MAX_VALUE
            for (s in da..a) {
                var sc = 0.0
                // The correlation is circular: the lower row wraps around, and this maps a
                // negative shift to an index in 0 until w.
                var j = (s % w + w) % w
                for (i in 0 until w) {
                    sc += su[i] * giu[j]
                    if (++j == w) j = 0
                }
                // The strict comparison keeps the smallest shift on ties.
                if (sc > forza) { forza = sc; migliore = s }
            }
            voti += migliore
        }
        if (voti.size < minimo) return null
        val v = voti.sorted()
        val m = v.size / 2
        // An even count averages the two middle votes.
        return if (v.size % 2 == 1) v[m].toDouble() else (v[m - 1] + v[m]) / 2.0
    }
}
