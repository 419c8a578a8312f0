package com.lorlalio.ijvdisplay.ingresso

/** Converte le righe ACARS e DSC riconosciute da [Formati] in [MessaggioRadio]. */
object Messaggi {

    /** Riga testo -> MessaggioRadio se la riconosco, altrimenti null. */
    fun leggi(riga: String, ora: String): MessaggioRadio? {
        val t = riga.trim()
        if (Formati.acars(t)) return acars(t, ora)
        if (Formati.dsc(t)) return dsc(t, ora)
        return null
    }

    /** ACARS: intestazione con frequenza, volo, etichetta e direzione; il resto e' il corpo. */
    private fun acars(t: String, ora: String): MessaggioRadio {
        val tk = t.split(*charArrayOf()).filter { it.isNotEmpty() }
        val freq = tk.getOrNull(1).orEmpty()
        val flight = tk.getOrNull(2).orEmpty()
        // mod: primo token fra le posizioni 3 e 5 riconosciuto come marcatore
        val modIdx = (3..5).firstOrNull { tk.getOrNull(it) != null && (tk[it] == "" || tk[it] == "") }
        var corpo: String
        var label: String
        var mod: String
        var direzione: String
        if (modIdx != null) {
            mod = tk[modIdx]
            label = tk.getOrNull(modIdx - 1).orEmpty()
            // il corpo comincia dopo " mod ", cercato a partire dall'etichetta
            val h = t.indexOf(" $mod ", maxOf(t.indexOf(label), 0))
            corpo = if (h >= 0) t.substring(h + mod.length + 2).trim() else ""
            direzione = if (modIdx - 1 > 3) tk[3] else ""
        } else {
            label = ""; mod = ""; direzione = ""
            corpo = tk.drop(3).joinToString(" ")   // senza marcatore: il corpo e' tutto dopo i primi 3 campi
        }
        val verso = when {
            mod == "" -> "DN (from aircraft)"
            mod == "" -> "UP (to aircraft)"
            else -> ""
        }
        val head = listOf("ACARS $freq", flight, direzione, label, verso, ora).filter { it.isNotEmpty() }
        return MessaggioRadio("ACARS", freq, head.joinToString("  "), corpo, false)
    }

    /** DSC: secondo campo nell'intestazione, il resto come corpo; DISTRESS nel corpo = soccorso. */
    private fun dsc(t: String, ora: String): MessaggioRadio {
        val tk = t.split(*charArrayOf()).filter { it.isNotEmpty() }
        val freq = tk.getOrNull(1).orEmpty()
        val body = tk.drop(2).joinToString(" ")
        return MessaggioRadio("", freq, listOf("" + freq, ora).filter { it.isNotEmpty() }.joinToString("  "),
            body, soccorso = body.contains("DISTRESS"))
    }
}
