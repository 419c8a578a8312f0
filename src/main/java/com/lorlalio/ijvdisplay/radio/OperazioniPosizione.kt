/*
 * Opens the active source's command channel, builds a LinkV6 over it, checks that the radio
 * answers with its data link enabled, then hands the write to PosizioneRadio.scrivi. Afterwards it
 * closes the data session and the command channel. Every failure the caller must show leaves as
 * Errore carrying a string id.
 */
package com.lorlalio.ijvdisplay.radio

import com.lorlalio.ijvdisplay.R
import com.lorlalio.ijvdisplay.ingresso.Sorgente

/**
 * La scrittura della posizione nella radio sul canale comandi della sorgente attiva:
 * il confronto e la scrittura stanno in radio/PosizioneRadio.
 */
class OperazioniPosizione(private val sorgente: Sorgente) {

    /** Errore da mostrare: [testo] è l'id della stringa. */
    class Errore(val testo: Int) : Exception()

    /**
     * Adapts Sorgente to FiloRadio: a refused write becomes Errore at once, and reads come from
     * the command channel.
     */
    private val filo: FiloRadio = object : FiloRadio {
        override fun scrivi(dati: ByteArray) { if (!sorgente.scrivi(dati)) throw Errore(R.string.sstv_e_no_radio) }
        override fun leggi(attesaMs: Int): ByteArray = sorgente.leggiComandi(attesaMs)
    }

    /**
     * Scrive latitudine e longitudine (decimali) nella radio, solo se sono davvero
     * cambiate; ritorna true se ha scritto. Gli errori escono come [Errore] con l'id
     * del testo da mostrare.
     */
    fun invia(lat: Double, lon: Double): Boolean {
        if (!sorgente.aperta || !sorgente.apriComandi()) throw Errore(R.string.sstv_e_no_radio)
        val link = LinkV6(filo)
        return try {
            // One retry: a null first reply gets a second call before the position error is
            // raised.
            val info = link.info() ?: link.info()
            ?: throw Errore(R.string.pos_e_vfo)
            if (!info.collegamentoDati) throw Errore(R.string.fax_e_no_dati)
            PosizioneRadio.scrivi(link, lat, lon)
        } catch (_: SenzaCollegamentoDati) {
            throw Errore(R.string.fax_e_no_dati)
        } catch (_: RadioMuta) {
            throw Errore(R.string.pos_e_vfo)
        } catch (_: ScritturaFallita) {
            throw Errore(R.string.pos_e_scrittura)
        } finally {
            // Close errors are swallowed so chiudiComandi still runs; the opening check sits
            // outside the try, so a channel that failed to open is never closed here.
            try { link.chiudiDati() } catch (_: Exception) {}
            sorgente.chiudiComandi()
        }
    }
}
