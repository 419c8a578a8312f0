package com.lorlalio.ijvdisplay.ingresso

/** La vista predefinita per tipo di dato. */
class Predefinite(private val leggi: (chiave: String) -> String?,
                  private val scrivi: (chiave: String, valore: String) -> Unit) {

    /** Vista predefinita per il tipo: l'ultima salvata se ammessa per quel tipo, altrimenti quella
     *  di partenza del tipo. */
    fun vista(t: TipoDato): Vista {
        val salvata = leggi(CHIAVE + t.name) ?: return t.partenza
        val v = Vista.values().find { it.name == salvata } ?: return t.partenza
        return if (v in t.scelte) v else t.partenza
    }

    /** Fissa [v] come predefinita per [t], solo se ammessa per quel tipo. */
    fun imposta(t: TipoDato, v: Vista) {
        if (v in t.scelte) scrivi(CHIAVE + t.name, v.name)
    }

    fun vistaPer(e: Esito): Vista = vista(TipoDato.di(e))

    private companion object { const val CHIAVE = "vista_" }
}
