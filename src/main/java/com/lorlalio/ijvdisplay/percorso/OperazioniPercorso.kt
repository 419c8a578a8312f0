/*
 * Reads and clears the route file (owner 0xFFFE, number 3) in the radio's data memory, over a
 * LinkV6 built on the source's command channel. Both operations run inside conLink, which opens
 * the channel and checks that the radio reports a data link. It translates radio exceptions into
 * Errore carrying a string resource. In every case it clears progress and closes both the data
 * link and the command channel.
 */
package com.lorlalio.ijvdisplay.percorso

import com.lorlalio.ijvdisplay.R
import com.lorlalio.ijvdisplay.ingresso.Sorgente
import com.lorlalio.ijvdisplay.radio.FiloRadio
import com.lorlalio.ijvdisplay.radio.LinkV6
import com.lorlalio.ijvdisplay.radio.RadioMuta
import com.lorlalio.ijvdisplay.radio.ScritturaFallita
import com.lorlalio.ijvdisplay.radio.SenzaCollegamentoDati
import java.io.ByteArrayOutputStream
import kotlin.math.min

/** Le due operazioni sul percorso scritto nella memoria-dati: leggere e cancellare. */
class OperazioniPercorso(private val sorgente: Sorgente) {

    /** Il canale dei comandi della sorgente, visto come filo della radio. */
    private val filo: FiloRadio =
        object : FiloRadio {
            override fun scrivi(dati: ByteArray) {
                // A refused write becomes Errore, which ends the current conLink.
                if (!sorgente.scrivi(dati)) throw Errore(R.string.sstv_e_no_radio)
            }
            override fun leggi(attesaMs: Int) = sorgente.leggiComandi(attesaMs)
        }

    /** I byte del percorso, o null se non ce n'è. */
    fun leggi(fatto: (Double) -> Unit): ByteArray? = conLink { link ->
        val info = link.fileInfo(Percorso.PROPRIETARIO, Percorso.NUMERO) ?: return@conLink null
        val inizio = info.first
        // La lunghezza si arrotonda per difetto a multipli di sedici.
        val lunghezza = (info.second / Percorso.RECORD) * Percorso.RECORD
        if (lunghezza <= 0) return@conLink null
        link.passi = { fatti, totale -> if (totale > 0) fatto(min(0.99, fatti.toDouble() / totale)) }
        link.apriDati(LinkV6.contaLetture(inizio, lunghezza) + 1)

        val out = ByteArrayOutputStream()
        // Reads proceed in chunks of at most 4096 bytes and stop early when Percorso.fineScritto
        // sees the end of written data, so the result can be shorter than lunghezza.
        while (out.size() < lunghezza) {
            val offset = out.size()
            val quanti = minOf(LinkV6.SETTORE, lunghezza - offset)
            val a = link.leggiDati(inizio + offset, quanti)
            out.write(a)
            if (Percorso.fineScritto(a)) break
        }
        out.toByteArray()
    }

    /** Azzera il file del percorso. */
    fun cancella(): Long = conLink { link ->
        link.apriDati(2)
        // Returns whatever fileAzzera reports for the cleared file.
        link.fileAzzera(Percorso.PROPRIETARIO, Percorso.NUMERO)
    }

    /** Apre il link, controlla il collegamento dati e traduce gli errori della radio. */
    private fun <T> conLink(lavoro: (LinkV6) -> T): T {
        if (!sorgente.aperta || !sorgente.apriComandi()) throw Errore(R.string.sstv_e_no_radio)
        val link = LinkV6(filo)
        try {
            // info is retried once before the radio is treated as unreachable.
            val info = link.info() ?: link.info() ?: throw Errore(R.string.pos_e_vfo)
            return if (info.collegamentoDati) lavoro(link) else throw Errore(R.string.fax_e_no_dati)
        } catch (e: SenzaCollegamentoDati) {
            throw Errore(R.string.fax_e_no_dati)
        } catch (e: RadioMuta) {
            throw Errore(R.string.pos_e_vfo)
        } catch (e: ScritturaFallita) {
            throw Errore(R.string.trk_e_cancella)
        } finally {
            link.passi = null
            // Closing errors are swallowed so that chiudiComandi always runs.
            try {
                link.chiudiDati()
            } catch (e: Exception) {
                // Chiusura al meglio: un errore qui non conta più.
            }
            sorgente.chiudiComandi()
        }
    }

    /**
     * testo is a string resource id for the message shown to the user.
     */
    class Errore(val testo: Int) : Exception()
}
