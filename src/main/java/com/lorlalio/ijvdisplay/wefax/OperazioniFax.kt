package com.lorlalio.ijvdisplay.wefax

import com.lorlalio.ijvdisplay.R
import com.lorlalio.ijvdisplay.ingresso.Sorgente
import com.lorlalio.ijvdisplay.radio.FiloRadio
import com.lorlalio.ijvdisplay.radio.LinkV6
import com.lorlalio.ijvdisplay.radio.SenzaCollegamentoDati

/**
 * Le operazioni sul modulo FAX della radio, attraverso il canale comandi della
 * [Sorgente].
 */
class OperazioniFax(private val sorgente: Sorgente) {

    class Errore(val testo: Int) : Exception()

    /** I dati della carta in testa al modulo FAX, o null se il modulo non c'è. */
    fun leggi(avanzamento: (Int) -> Unit): ByteArray? {
        /**
         * If the radio is closed or the command channel fails to open, chiudiComandi is not
         * called.
         */
        if (!sorgente.aperta || !sorgente.apriComandi()) throw Errore(R.string.sstv_e_no_radio)
        try {
            val v6 = LinkV6(filo)
            // A null info is retried once before giving up.
            val info = v6.info() ?: (v6.info() ?: throw Errore(R.string.fax_e_no_v6))
            if (!info.comandiModuli) {
                throw Errore(R.string.sstv_e_base)
            }
            return CartaWefax.scarica(v6, avanzamento)
        } catch (e: SenzaCollegamentoDati) {
            throw Errore(R.string.fax_e_no_dati)
        } finally {
            sorgente.chiudiComandi()
        }
    }

    private val filo = object : FiloRadio {
        override fun scrivi(dati: ByteArray) {
            // A failed write aborts the whole operation with the no-radio message.
            if (!sorgente.scrivi(dati)) throw Errore(R.string.sstv_e_no_radio)
        }
        override fun leggi(attesaMs: Int) = sorgente.leggiComandi(attesaMs)
    }

}
