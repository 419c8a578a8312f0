package com.lorlalio.ijvdisplay.dati

import com.lorlalio.ijvdisplay.aprs.AprsPacchetto
import com.lorlalio.ijvdisplay.aprs.TipoTesto

/** L'elenco delle stazioni APRS note (chiave = nome, più recente prima nella vista).
 * Logica pura di aggiornamento. */
class StazioniAprs {
    /**
     * Keyed by name. Insertion order is not used, because elenco() sorts by ultimaMs.
     */
    private val mappa = linkedMapOf<String, StazioneAprs>()

    /** Snapshot dell'elenco attuale, più recenti prima (per render della lista). */
    fun elenco(): List<StazioneAprs> = mappa.values.sortedByDescending { it.ultimaMs }

    val size: Int get() = mappa.size

    fun pulisci() = mappa.clear()

    /**
     * Applica un pacchetto APRS ricevuto allo stato tenuto in memoria. Ritorna il
     * [AprsPacchetto.Testo] se il pacchetto è un messaggio di testo vero e
     * proprio, null per tutto il resto (posizioni/stati/telemetria/ack/rej).
     */
    fun aggiorna(p: AprsPacchetto, adessoMs: Long, oraRx: String): AprsPacchetto.Testo? {
        if (p is AprsPacchetto.Posizione) {
            // The key is the name carried in the position, so an object is stored under its own
            // name, while da keeps the sender.
            val s = prendi(p.pos.name, adessoMs, oraRx)
            s.da = p.pos.src; s.symTab = p.pos.symTab; s.symCode = p.pos.symCode
            // prendi() has already set ora to the receive time. The packet's own time replaces it
            // only when present.
            if (p.pos.time.isNotEmpty()) s.ora = p.pos.time
            s.lat = p.pos.lat; s.lon = p.pos.lon; s.altM = p.pos.altM
            s.speedKmh = p.pos.speedKmh; s.course = p.pos.course; s.testo = p.pos.testo
            s.micE = p.pos.micE; s.meteo = p.pos.meteo
            return null
        }
        if (p is AprsPacchetto.Stato) {
            val s = prendi(p.da, adessoMs, oraRx)
            s.da = p.da; s.stato = p.testo
            return null
        }
        if (p is AprsPacchetto.Testo) {
            when (p.tipo) {
                // Acks, rejects and telemetry return before prendi(), so they neither create nor
                // refresh a station nor count a packet.
                TipoTesto.ACK, TipoTesto.REJ, TipoTesto.TELEMETRIA -> return null
                else -> {}
            }
            prendi(p.da, adessoMs, oraRx).da = p.da
            return p
        }
        return null
    }

    private fun prendi(da: String, adessoMs: Long, oraRx: String): StazioneAprs {
        val s = mappa.getOrPut(da) { StazioneAprs(da) }
        s.ultimaMs = adessoMs
        s.ora = oraRx
        s.pacchetti++
        if (mappa.size > MAX) {
            val meno = mappa.values.minByOrNull { it.ultimaMs }
            if (meno != null) mappa.remove(meno.nome)
        }
        return s
    }

    companion object {
        const val MAX = 200     // limite oltre il quale si scarta la stazione meno recente
    }
}
