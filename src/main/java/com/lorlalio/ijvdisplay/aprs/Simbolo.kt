package com.lorlalio.ijvdisplay.aprs

/** Simbolo APRS: tabella (0 = "/" primario, 1 = "\" alternativo) + indice nella griglia. */
data class Simbolo(val tabella: Int, val indice: Int, val overlay: Char?) {
    val colonna get() = indice % 16
    val riga get() = indice / 16
    companion object {
        /** Da tabella e codice del simbolo risale a tabella/cella/overlay. */
        fun da(symTab: String, symCode: String): Simbolo? {
            if (symTab.length != 1 || symCode.length != 1) return null
            val cod = symCode[0].code
            if (cod !in 33..126) return null
            // Printable codes 33..126 map to cells 0..93; e.g. '~' (126) is cell 93, row 5, column
            // 13.
            val indice = cod - 33
            val t = symTab[0].code
            return when (t) {
                47 -> Simbolo(0, indice, null)    // '/'
                92 -> Simbolo(1, indice, null)    // '\'
                else -> when {
                    // Overlays always use the alternate table.
                    t in 48..57 || t in 65..90 -> Simbolo(1, indice, t.toChar())  // 0-9/A-Z overlay
                    // Lowercase a-j become digits: 'a' (97) minus 49 gives '0' (48).
                    t in 97..106 -> Simbolo(1, indice, (t - 49).toChar())          // a-j → 0-9
                    else -> null
                }
            }
        }
        /** Indice nella griglia del carattere d'overlay. */
        fun indiceOverlay(o: Char): Int = o.code - 33
    }
}
