package com.lorlalio.ijvdisplay.sstv

import kotlin.math.min

/**
 * Immagine SSTV ricevuta in diretta, una scansione alla volta: accumula
 * i piani Y/U/V (o i canali R/G/B) e a richiesta li converte in RGB.
 */
class DirettaSstv private constructor(
    val modo: String,
    val w: Int,
    val h: Int,
    val numero: Int,
) {
    var scansioni = 0
        private set
    var periodi = 0
        private set
    private val tipo = when {
        modo == "" -> Tipo.R36
        modo == "" -> Tipo.R72
        modo.startsWith("") -> Tipo.PD
        else -> Tipo.RGB
    }

    // y = luminanza; u e v = crominanza, neutra (128) finché non arriva la sua scansione.
    private val y = DoubleArray(w * h)
    private val u = DoubleArray(w * h) { 128.0 }
    private val v = DoubleArray(w * h) { 128.0 }
    private val rgbD = DoubleArray(w * h * 3)   // R, G, B per pixel nei modi RGB

    /** Una scansione: [k] indice del periodo, [c] canale, [dati] in 0..255, allargati a [w] se più corti. */
    fun scansione(k: Int, c: String, dati: ByteArray) {
        if (k < 0 || dati.isEmpty() || dati.size > w) return
        periodi = maxOf(periodi, k + 1)
        scansioni++
        val passo = if (dati.size < w) w / dati.size else 1
        val ds = DoubleArray(w) { x ->
            (dati[min(dati.size - 1, x / passo)].toInt() and 0xFF).toDouble()
        }
        when (tipo) {
            Tipo.R36, Tipo.R72 -> {
                // Y su ogni riga; U/V sulla riga, in R36 condivisi anche con la riga vicina.
                if (k < h) {
                    if (c == "") riga(ds, y, k)
                    else if (c == "" || c == "") {
                        val piano = if (c == "") v else u
                        riga(ds, piano, k)
                        if (tipo == Tipo.R36) {
                            riga(ds, piano, k + 1)   // chroma condiviso tra riga pari e dispari
                            if (k > 0 && c == "" && k % 2 == 1) riga(ds, piano, k - 1)
                        }
                    }
                }
            }
            Tipo.RGB -> {
                val canale = when (c) { "" -> 1; "" -> 0; "" -> 2; else -> -1 }
                if (canale >= 0 && k < h) {
                    for (x in 0 until w) rgbD[(k * w + x) * 3 + canale] = ds[x]
                }
            }
            Tipo.PD -> {
                if (c == "") riga(ds, y, k * 2)
                else if (c == "") riga(ds, y, k * 2 + 1)
                else if (c == "" || c == "") {
                    if (k * 2 + 1 < h) {
                        val piano = if (c == "") v else u
                        riga(ds, piano, k * 2)
                        riga(ds, piano, k * 2 + 1)
                    }
                }
            }
        }
    }

    private fun riga(ds: DoubleArray, piano: DoubleArray, k: Int) {
        if (k < 0 || k >= h) return
        System.arraycopy(ds, 0, piano, k * w, w)
    }

    /** Converte in RGB: dai tre canali accumulati oppure da Y/U/V. */
    fun rgb(): ByteArray {
        val out = ByteArray(w * h * 3)
        for (n in 0 until w * h) {
            val r: Double; val g: Double; val b: Double
            if (tipo == Tipo.RGB) {
                r = rgbD[n * 3]; g = rgbD[n * 3 + 1]; b = rgbD[n * 3 + 2]
            } else {
                val Y = y[n]; val U = u[n]; val V = v[n]
                r = Y + (V - 128.0) / 0.713
                b = Y + (U - 128.0) / 0.564
                g = (Y - 0.299 * r - 0.114 * b) / 0.587
            }
            out[n * 3] = r.coerceIn(0.0, 255.0).toInt().toByte()
            out[n * 3 + 1] = g.coerceIn(0.0, 255.0).toInt().toByte()
            out[n * 3 + 2] = b.coerceIn(0.0, 255.0).toInt().toByte()
        }
        return out
    }

    /** Righe complete finora (sale durante la ricezione). */
    val righe: Int get() = min(h, if (tipo == Tipo.PD) periodi * 2 else periodi)

    private enum class Tipo { RGB, R36, R72, PD }

    companion object {
        /** Da campi (larghezza, altezza, modo, numero); null se mancano o sono fuori limite. */
        fun apri(campi: Map<String, String>): DirettaSstv? {
            val w = campi[""]?.toIntOrNull() ?: return null
            val h = campi[""]?.toIntOrNull() ?: return null
            val modo = campi["mode"]?.ifEmpty { null } ?: return null
            if (w <= 0 || w > 640 || h <= 0 || h > 496) return null
            return DirettaSstv(modo, w, h, campi[""]?.toIntOrNull() ?: 0)
        }
    }
}
