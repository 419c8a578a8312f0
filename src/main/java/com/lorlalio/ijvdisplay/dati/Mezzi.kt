/*
 * Maps one-character APRS symbol table and code pairs to vehicle kinds, and picks the angle an
 * icon faces. For a target that is not moving, verso falls back to the last known heading, then to
 * 0. For a ship, versoNave uses the bow heading first, then COG only above 0.5 knots, and
 * otherwise returns null.
 */
package com.lorlalio.ijvdisplay.dati

import com.lorlalio.ijvdisplay.ais.Nave

/** Riconoscimento del mezzo dal simbolo APRS e verso delle icone. */
object Mezzi {

    /** Il tipo di mezzo dal simbolo APRS (tabella e codice), null se non è un mezzo noto. */
    fun daSimbolo(symTab: String, symCode: String): Mezzo? {
        // Both fields must be exactly one character, and any other length means the vehicle is not
        // recognised.
        if (symTab.length != 1 || symCode.length != 1) return null
        return if (symTab[0] == '/') {       // tabella primaria
            when (symCode[0]) {
                '>', 'j', 'v' -> Mezzo.AUTO
                'k', 'u', 'R', 'F' -> Mezzo.CAMION
                'U' -> Mezzo.BUS
                '<', 'b' -> Mezzo.MOTO
                's', 'C' -> Mezzo.BARCA
                'Y' -> Mezzo.VELA
                '\'', '^', 'g' -> Mezzo.AEREO
                'X' -> Mezzo.ELICOTTERO
                '=' -> Mezzo.TRENO
                'a' -> Mezzo.AMBULANZA
                'f' -> Mezzo.POMPIERI
                else -> null
            }
        } else {                             // tabella alternativa
            // Any table character other than '/' lands here, and it recognises a smaller set of
            // codes.
            when (symCode[0]) {
                '>', 'k', 'v' -> Mezzo.AUTO
                'u' -> Mezzo.CAMION
                's' -> Mezzo.BARCA
                '^' -> Mezzo.AEREO
                else -> null
            }
        }
    }

    /** Da dove si volta: rotta se in moto, altrimenti l'ultima rotta (0 se ignota). */
    fun verso(b: Bersaglio): Double = if (b.inMoto) b.rotta ?: b.ultimaRotta ?: 0.0
        else b.ultimaRotta ?: 0.0

    /** Una nave è in moto con SOG oltre 0,5 nodi. */
    fun naveInMoto(n: Nave): Boolean = (n.sogNodi ?: 0.0) > 0.5

    /** Verso della nave: prua se c'è, altrimenti COG se in moto, null da fermo. */
    fun versoNave(n: Nave): Double? = n.prua?.toDouble() ?: if (naveInMoto(n)) n.cog else null
}
