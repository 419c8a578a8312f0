/*
 * Turns slider steps into a visibility time window and tests whether a target's last update falls
 * inside it. durata's result feeds both scritta for the label and dentro for the filter.
 */
package com.lorlalio.ijvdisplay.dati

import kotlin.math.roundToLong

/**
 * La finestra oraria della visibilità, legata a uno slider a passi.
 * Va da un giorno a 1 minuto in PASSI passi, con una curva quadratica
 * che dà più risoluzione alle durate brevi.
 */
object Finestra {
    const val GIORNO_MS = 24L * 60 * 60 * 1000
    private const val MINUTO_MS = 60L * 1000
    const val PASSI = 1000

    /** La durata in ms per un passo dello slider (null = tutto, senza filtro). */
    fun durata(passo: Int): Long? {
        if (passo <= 0) return null                 // passo 0 o meno: mostra tutto
        val p = passo.coerceAtMost(PASSI)
        // For example, step 500 gives t = 0.5, so 1440·0.25 = 360 minutes, while step 1000 gives
        // 0, which is raised to the 1-minute floor.
        val t = (PASSI - p).toDouble() / PASSI      // all'ultimo passo → 0 (durata minima)
        var minuti = (1440.0 * t * t).roundToLong() // curva quadratica: da 1 min a 1 giorno
        // Above one hour, the value is rounded to multiples of 5 minutes, so 62 becomes 60.
        if (minuti >= 60) minuti = (minuti / 5.0).roundToLong() * 5  // passi di 5' sopra l'ora
        return minuti.coerceIn(1, 1440) * MINUTO_MS
    }

    /** La durata scritta per esteso (h/m). */
    fun scritta(durataMs: Long?): String {
        // A null duration is shown as a full day.
        val tot = (durataMs ?: GIORNO_MS) / MINUTO_MS
        val h = tot / 60
        val m = tot % 60
        return when {
            h == 0L -> "$m m"
            m == 0L -> "$h h"
            else -> "$h h $m m"
        }
    }

    /** True se l'ultimo aggiornamento sta dentro la finestra (null = sempre visibile). */
    fun dentro(ultimoMs: Long, durataMs: Long?, adessoMs: Long): Boolean =
        durataMs == null || adessoMs - ultimoMs <= durataMs
}
