package com.lorlalio.ijvdisplay.wefax

import kotlin.math.PI

/**
 * La carta WEFAX in diretta: cresce riga dopo riga mentre arriva.
 *
 * Qui sta solo il foglio: le righe ricevute e i dati della carta.
 */
class DirettaWefax private constructor(
    /** Larghezza della riga in punti. */
    val w: Int,
    /** Indice di cooperazione (576 se non indicato). */
    val ioc: Int,
    /** Righe al minuto (120 se non indicato). */
    val lpm: Int,
    /** Numero della carta (0 se non indicato). */
    val numero: Int,
) {
    private val righe = ArrayList<ByteArray?>()

    /** La carta è stata chiusa con [fine]. */
    var finita = false
        private set

    /** Righe buone indicate a fine carta; -1 finché non è finita. */
    var buone = -1
        private set

    /** Righe arrivate. */
    val quante: Int get() = righe.size

    /** Righe da usare per la carta: le buone, se note, altrimenti tutte quelle arrivate. */
    val righeCarta: Int get() = if (buone >= 0) minOf(buone, quante) else quante

    /** Fattore di ingrandimento orizzontale, da 1 a 4, dal rapporto tra ioc·π e la larghezza. */
    val fattore: Int
        get() = Math.round(ioc * PI / w).toInt().coerceIn(1, 4)

    /** Infila una riga appena decodificata. */
    fun riga(k: Int, dati: ByteArray) {
        // Lines that arrive after fine, negative indices and indices from RIGHE_MASSIME on are
        // dropped silently.
        if (finita || k < 0 || k >= RIGHE_MASSIME) return
        // Lines may arrive out of order. Gaps are filled with null and drawn white by grigio.
        while (righe.size <= k) righe.add(null)
        // A short line is padded with white and a long one is cut at w. The incoming array is
        // copied, not kept.
        righe[k] = ByteArray(w) { 0xFF.toByte() }.also { dati.copyInto(it, 0, 0, minOf(dati.size, w)) }
    }

    /**
     * A negative count means all lines that have arrived so far.
     */
    fun fine(righeBuone: Int) { finita = true; buone = if (righeBuone < 0) quante else righeBuone }

    /** La carta arrivata fin qui, da disegnare (le righe non decodificate in bianco). */
    fun grigio(n: Int): ByteArray {
        // An n beyond the lines that have arrived is clamped, so the result is always w·coperte
        // bytes.
        val coperte = n.coerceIn(0, quante)
        val g = ByteArray(w * coperte) { 0xFF.toByte() }
        for (r in 0 until coperte) righe[r]?.copyInto(g, r * w)
        return g
    }

    companion object {
        /** Oltre questo numero di righe le nuove vengono ignorate. */
        const val RIGHE_MASSIME = 4000

        /** Apre la carta dai campi ricevuti; null se manca una larghezza valida. */
        fun apri(campi: Map<String, String>): DirettaWefax? {
            val w = campi["w"]?.toIntOrNull() ?: return null
            // The width must be 16..4096 points. A missing or non-positive ioc or lpm falls back
            // to 576 or 120.
            if (w < 16 || w > 4096) return null
            return DirettaWefax(
                w = w,
                ioc = campi["ioc"]?.toIntOrNull()?.takeIf { it > 0 } ?: 576,
                lpm = campi["lpm"]?.toIntOrNull()?.takeIf { it > 0 } ?: 120,
                numero = campi["n"]?.toIntOrNull() ?: 0,
            )
        }
    }
}
