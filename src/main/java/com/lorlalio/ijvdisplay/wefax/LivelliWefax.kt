package com.lorlalio.ijvdisplay.wefax

import kotlin.math.absoluteValue

/**
 * Luce e contrasto sulla carta WEFAX: una tabella a 256 livelli applicata ai
 * grigi, senza toccare i dati di partenza.
 */
object LivelliWefax {

    /** Luce massima: scostamento aggiunto ai grigi, 0 neutro. */
    const val LUCE_MASSIMA = 128
    /** Contrasto massimo: 1.0 è neutro, più grande è più netto. */
    const val CONTRASTO_MASSIMO = 10.0

    /** Luce e contrasto proposti dallo storico dei grigi: niente se c'è poco da fare. */
    fun proponi(grigio: ByteArray): Pair<Int, Double> {
        if (grigio.isEmpty()) return Pair(0, 1.0)
        val storia = LongArray(256)
        for (b in grigio) storia[b.toInt() and 0xFF]++
        val liscio = DoubleArray(256) { i ->
            var s = 0.0
            // This is a five-bin moving sum divided by 5, even at the edges where fewer bins
            // exist.
            for (k in maxOf(0, i - 2)..minOf(255, i + 2)) s += storia[k]
            s / 5
        }
        // This finds the highest smoothed bin. On ties the darkest bin wins.
        val picco = (1..255).fold(0) { a, i -> if (liscio[i] > liscio[a]) i else a }
        // nero is where the curve falls to half the peak, and alba is where it falls to a tenth.
        // Both are 0 if the curve never falls that far.
        val nero = bordoBasso(liscio, picco, 0.5)
        val alba = bordoBasso(liscio, picco, 0.1)
        // Sotto il bordo basso meno di un millesimo dei punti: niente da proporre.
        var codaN = 0L
        for (i in 0 until alba) codaN += storia[i]
        if (codaN * 1000 < grigio.size) return Pair(0, 1.0)
        val mezza = (codaN + 1) / 2
        var sotto = 0L
        var mediana = 0
        for (i in 0 until alba) {
            sotto += storia[i]
            if (sotto >= mezza) { mediana = i; break }
        }
        // Example: nero 90 and mediana 20 give 255/70 ≈ 3.64, rounded to 3.6. A zero or negative
        // gap is divided by 1 instead.
        val contrasto = kotlin.math.min(
            CONTRASTO_MASSIMO, 255.0 / maxOf(1, nero - mediana),
        ).let { kotlin.math.round(it * 10) / 10 }
        // In the same example, luce = round(128 − 55) = 73. round sends halves to the even
        // neighbour.
        val luce = kotlin.math.round(128 - (nero + mediana) / 2.0).toInt().coerceIn(-LUCE_MASSIMA, LUCE_MASSIMA)
        return if (contrasto < 1.1 && luce.absoluteValue < 8) Pair(0, 1.0)
               else Pair(luce, maxOf(1.0, contrasto))
    }

    /** Scendendo dal picco, il primo indice dove il grigio lisciato cala sotto la [frazione] del picco. */
    private fun bordoBasso(liscio: DoubleArray, picco: Int, frazione: Double): Int {
        var i = picco
        while (i > 0 && liscio[i] >= liscio[picco] * frazione) i--
        return i
    }

    /** Applica luce e contrasto attorno al grigio medio (128). */
    fun applica(grigio: ByteArray, luce: Int, contrasto: Double): ByteArray {
        // Neutral settings return the input array itself, not a copy.
        if (luce == 0 && contrasto == 1.0) return grigio
        // With luce 73 and contrasto 3.6, gray 20 maps to 2 and gray 90 maps to 254. Results are
        // clamped to 0..255.
        val tabella = ByteArray(256) { i ->
            (kotlin.math.round((i - 128 + luce) * contrasto + 128)).coerceIn(0.0, 255.0).toInt().toByte()
        }
        val out = ByteArray(grigio.size)
        for (k in out.indices) out[k] = tabella[grigio[k].toInt() and 0xFF]
        return out
    }
}
