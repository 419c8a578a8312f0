package com.lorlalio.ijvdisplay.ingresso

import com.lorlalio.ijvdisplay.aprs.AprsParser

/** Dal testo che arriva a pezzi riconosce il formato (intestazioni, APRS, AIS, ACARS, DSC o testo
 *  libero) e sceglie la vista. Le regole vivono in [Formati]; qui si accumulano le righe fra i pezzi. */
class Riconoscitore {

    private val riga = StringBuilder()
    private var liberi = 0           // testo libero dall'ultima riga di formato riconosciuto
    private var navtex = false       // se vero il testo libero passa come NAVTEX invece di TEXT
    var esito: Esito? = null
        private set

    fun azzera() { esito = null; riga.setLength(0); liberi = 0; navtex = false }

    /** Esito esplicito (da intestazione) non ancora chiuso. */
    private val esplicito get() = esito?.let { it.esplicito && !it.fine } == true

    /** Accumula il testo; se l'esito e' cambiato lo ritorna, altrimenti null. */
    fun mangia(testo: String): Esito? {
        val prima = esito
        for (c in testo) {
            when (c) {
                '\n' -> { classifica(riga.toString()); riga.setLength(0) }
                '\r' -> { }
                else -> if (riga.length < MAX_RIGA) riga.append(c)
            }
        }
        // la riga ancora incompleta conta come testo libero se non puo' essere l'inizio di un formato noto
        val corrente = riga.toString()
        if (!esplicito && !Formati.inizioPlausibile(corrente)) {
            if ("" in corrente) navtex = true
            controllaLiberi(liberi + corrente.length)
        }
        return if (esito != prima) esito else null
    }

    private fun classifica(r: String) {
        val t = r.trim()
        if (t.isEmpty()) return
        val intest = Formati.intestazione(t)
        if (intest != null) {
            liberi = 0
            // un GPS dentro un RADAR ancora aperto non cambia l'esito
            if (intest.modulo == "GPS" && !intest.fine && esito?.modulo == "RADAR" && esito?.fine != true) return
            if (intest.fine) {
                val e = esito
                val modulo = if (intest.modulo.isNotEmpty()) intest.modulo else e?.modulo ?: ""
                val vista = e?.vista ?: Formati.vistaDelModulo(intest.modulo)
                esito = Esito(modulo, vista, true, e?.freqHz, true)
                navtex = false
            } else if ("end" !in intest.parole) {
                // senza frequenza nell'intestazione si tiene quella dell'esito dello stesso modulo
                val freq = intest.freqHz ?: esito?.takeIf { it.modulo == intest.modulo }?.freqHz
                esito = Esito(intest.modulo, Formati.vistaDelModulo(intest.modulo), true, freq)
            }
            return
        }
        if (esplicito) return                              // esplicito: le regole di superficie non toccano
        if (Formati.banner(t)) return
        if (Formati.tnc2(t)) {
            liberi = 0
            val aprs = AprsParser.parse(t)
            if (aprs != null) {
                imposta(if (aprs.isSonde) "" else "APRS", Vista.MAPPA)
            } else {
                // senza posizione resta sulla mappa solo se l'esito corrente e' una mappa ancora aperta
                val mappaAperta = esito?.vista == Vista.MAPPA && esito?.fine == false
                imposta(if (esito?.modulo == "" && mappaAperta) "" else "APRS", if (mappaAperta) Vista.MAPPA else Vista.APRS)
            }
        } else if (Formati.ais(t)) {
            liberi = 0; imposta("", Vista.MAPPA)
        } else if (Formati.acars(t)) {
            liberi = 0; imposta("ACARS", Vista.MESSAGGI)
        } else if (Formati.dsc(t)) {
            liberi = 0; imposta("", Vista.MESSAGGI)
        } else {
            if ("" in t) navtex = true
            liberi += t.length + 1
            controllaLiberi(liberi)
        }
    }

    private fun controllaLiberi(n: Int) {
        if (n < SOGLIA) return
        imposta(if (navtex) "NAVTEX" else "TEXT", Vista.TERMINALE)
    }

    /** Nuovo esito autorilevato, salvo che sia identico a quello corrente ancora aperto. */
    private fun imposta(modulo: String, vista: Vista) {
        val e = esito
        if (e != null && e.modulo == modulo && e.vista == vista && !e.esplicito && !e.fine) return
        esito = Esito(modulo, vista, false)
    }

    companion object {
        private const val MAX_RIGA = 512
        const val SOGLIA = 12
    }
}
