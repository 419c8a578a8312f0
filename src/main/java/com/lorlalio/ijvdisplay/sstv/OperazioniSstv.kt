/*
 * Runs the SSTV photo operations against a radio reached through a Sorgente: reading the module's
 * photo, deleting it and sending a new one. Every radio operation runs inside conRadio, which
 * opens the source's command channel, builds a LinkV6 over the FiloRadio adapter, checks the
 * radio's info and closes the channel in a finally block. Failures reach the caller as Errore,
 * which carries a string resource id. Before downloading, reads ask the Galleria whether the same
 * uid and header are already stored, so a known photo is not fetched again. Deleting and sending
 * both save the module's current photo to the gallery before they change the module.
 */
package com.lorlalio.ijvdisplay.sstv

import com.lorlalio.ijvdisplay.R
import com.lorlalio.ijvdisplay.ingresso.Sorgente
import com.lorlalio.ijvdisplay.radio.FiloRadio
import com.lorlalio.ijvdisplay.radio.InfoV6
import com.lorlalio.ijvdisplay.radio.LinkV6
import java.io.File

/**
 * Operazioni SSTV sulla radio. Ogni operazione usa lo stesso schema: apre i
 * comandi della sorgente e il link radio, esegue, richiude.
 */
class OperazioniSstv(
    private val sorgente: Sorgente,
    internal val galleria: Galleria
) {

    /**
     * String resource ids carried by Errore, one for each failure case the operations can report.
     */
    companion object {
        val NO_RADIO = R.string.sstv_e_no_radio
        val NO_V6 = R.string.sstv_e_no_v6
        val OLD_BASE = R.string.sstv_e_base
        val NO_PHOTO = R.string.sstv_e_no_foto
        val BUSY = R.string.sstv_e_occupata
        val NO_STOP = R.string.sstv_e_no_stop
    }

    /** Filo radio sopra la sorgente: una scrittura fallita vale come radio assente. */
    private val filo = object : FiloRadio {
        override fun scrivi(dati: ByteArray) {
            // A false result turns into Errore(NO_RADIO), which aborts the whole conRadio block;
            // its finally block still closes the commands.
            if (!sorgente.scrivi(dati)) throw Errore(NO_RADIO)
        }
        // Returns whatever the source's command reader yields within attesaMs; empty when nothing
        // arrives.
        override fun leggi(attesaMs: Int): ByteArray =
            sorgente.leggiComandi(attesaMs)
    }

    /** Errore da mostrare: [testo] è l'id della stringa. */
    class Errore(val testo: Int) : Exception()

    /**
     * Holds what an operation needs once the link has been checked. testo and byte both send a
     * request through the link with the same fixed first argument, Sstv.MODULO; one returns the
     * reply as text and the other as raw bytes.
     */
    internal class Radio(
        val link: LinkV6,
        val info: InfoV6,
        /** "" se questo ricevitore non ha l'UID. */
        val uid: String
    ) {
        fun testo(r: ByteArray): String? = link.appTesto(Sstv.MODULO, r)
        fun byte(r: ByteArray): ByteArray? = link.app(Sstv.MODULO, r)
    }

    /**
     * Apre i comandi della sorgente, controlla che la radio parli V6 con i
     * comandi modulo, ne legge l'UID se lo ha, esegue [blocco] e richiude.
     */
    private fun <T> conRadio(blocco: (Radio) -> T): T {
        // Checks aperta first, so apriComandi is never called on a closed source. This throw comes
        // before the try, so chiudiComandi does not run when opening fails.
        if (!sorgente.aperta || !sorgente.apriComandi()) throw Errore(NO_RADIO)
        try {
            val link = LinkV6(filo)
            // Secondo tentativo se la prima richiesta di info non risponde.
            val info = link.info() ?: link.info() ?: throw Errore(NO_V6)
            // A radio without module commands is rejected with OLD_BASE before any SSTV request is
            // sent.
            if (!info.comandiModuli) throw Errore(OLD_BASE)
            val uid = if (info.uid) {
                // Each UID byte is masked with 0xFF so negative bytes do not sign-extend, then
                // written as two uppercase hex digits: bytes 0x0A, 0xFF give "0AFF". A null reply
                // becomes "".
                link.uid()?.joinToString("") { "%02X".format(it.toInt() and 0xFF) }.orEmpty()
            } else ""
            return blocco(Radio(link, info, uid))
        } finally {
            // Runs on every exit, including an Errore thrown by blocco or by the filo writer.
            sorgente.chiudiComandi()
        }
    }

    // =====================================================================
    //  Leggi
    // =====================================================================

    /**
     * Byte da scaricare per la foto con questa testa: 0 se la testa non dà
     * misure o se la foto è già in galleria.
     */
    internal fun daLeggere(uid: String, testa: ByteArray): Int {
        // A header without measures means there is nothing to download.
        val m = Sstv.misure(testa) ?: return 0
        // A photo the gallery already knows also gives 0; otherwise the size comes from
        // misuraFile, fed with the two measures.
        return if (galleria.conosciuta(uid, testa) != null) 0 else Sstv.misuraFile(m.first, m.second)
    }

    /**
     * Scarica la foto del modulo. Null se il modulo non risponde alla
     * richiesta di stato.
     */
    internal fun leggiRadio(r: Radio, quanto: (ByteArray) -> Int, avanzamento: (Int) -> Unit): ByteArray? {
        // With no status reply this returns null; leggi turns that into NO_PHOTO, and cancella and
        // invia skip the save.
        val stato = Sstv.leggiStato(r.testo(byteArrayOf(83)))
            ?: return null
        // `rd` del modulo, limitato a 239.
        return Sstv.leggiConR({ r.byte(it) }, Galleria.TESTA_CHIAVE, quanto, avanzamento, minOf(stato.rd, 239))
    }

    /**
     * The read happens in a single radio session.
     */
    fun leggi(avanzamento: (Int) -> Unit): Lettura = conRadio { r ->
        val scaricati = leggiRadio(r, { daLeggere(r.uid, it) }, avanzamento)
            ?: throw Errore(NO_PHOTO)
        val misure = Sstv.misure(scaricati)
        // When the download is shorter than the full size computed from its own header, the
        // gallery is asked for a matching file. A match is returned as gia, so salvaLetta reuses
        // that file instead of saving again.
        val gia = if (misure != null && scaricati.size < Sstv.misuraFile(misure.first, misure.second))
            galleria.conosciuta(r.uid, scaricati) else null
        Lettura(uid = r.uid, file = scaricati, gia = gia)
    }

    /** Il prodotto di una lettura dalla radio: o già in galleria, o letto e da salvare. */
    class Lettura(val uid: String, val file: ByteArray?, val gia: File?)

    /** Salva l'esito di una lettura, se la resa dà un'immagine da tenere. */
    fun salvaLetta(l: Lettura): Pair<File, Boolean>? {
        /**
         * An existing gallery file takes priority and is returned with false as the pair's second
         * value.
         */
        l.gia?.let { return it to false }
        val file = l.file ?: return null
        val foto = Sstv.leggi(file) ?: return null
        /**
         * Bytes that do not parse, or that parse to a photo with no rows, give null and nothing is
         * saved.
         */
        if (foto.righe <= 0) return null
        val coppia = galleria.salva(foto, "")
        /**
         * Links the uid and the raw bytes to the saved file, so later conosciuta calls match it
         * and daLeggere returns 0 for this photo.
         */
        galleria.ricorda(l.uid, file, coppia.first)
        return coppia
    }

    /**
     * Salva in galleria la foto della radio e poi la cancella dal modulo.
     * Con il modulo in trasmissione non si fa nulla.
     */
    fun cancella(avanzamento: (Int) -> Unit): Sstv.EsitoCancella = conRadio { r ->
        val stato = Sstv.leggiStato(r.testo(byteArrayOf(83)))
            ?: throw Errore(NO_PHOTO)
        // A module in TX aborts with BUSY before anything is read or deleted.
        if (stato.stato == "TX") throw Errore(BUSY)
        // Se sta ricevendo, la ricezione si interrompe.
        if (stato.stato == "RX") Sstv.interrompi { r.testo(it) }

        // La foto si salva prima di cancellarla.
        val scaricati = leggiRadio(r, { daLeggere(r.uid, it) }, avanzamento)

        // When the download returns null, the save is skipped but the deletion below still runs;
        // the result of salvaLetta is not used.
        if (scaricati != null) salvaLetta(Lettura(uid = r.uid, file = scaricati, gia = null))

        // The EsitoCancella returned here becomes the block's value and the function's result.
        Sstv.cancella { r.testo(it) }
    }

    // =====================================================================
    //  Scrivi
    // =====================================================================

    /** Esito di un invio, con la foto che c'era sulla radio se è stata salvata. */
    class Invio(val esito: Sstv.EsitoInvio, val risposta: String, val vecchia: File?)

    /** Manda [file] alla radio; la foto che c'era va prima in galleria. */
    fun invia(file: ByteArray, interrompi: Boolean, avanzamento: (String, Int) -> Unit): Invio =
        conRadio { r ->
            val stato = Sstv.leggiStato(r.testo(byteArrayOf(83)))
            // Una ricezione in corso si interrompe solo se richiesto.
            if (stato?.stato == "RX") {
                // With interrompi false, a receiving module throws BUSY. A null status skips this
                // check entirely.
                if (!interrompi) throw Errore(BUSY)
                Sstv.interrompi { r.testo(it) }
            }
            /**
             * The empty progress callback means avanzamento reports only the send. vecchia is null
             * when nothing was read or nothing was saved.
             */
            val vecchia = leggiRadio(r, { daLeggere(r.uid, it) }, {})
                ?.let { salvaLetta(Lettura(uid = r.uid, file = it, gia = null))?.first }
            val (esito, _) = Sstv.invia({ r.testo(it) }, file) { p -> avanzamento("send", p) }
            /**
             * The status is requested again after the send and returned as raw text in risposta.
             */
            Invio(esito, r.testo(byteArrayOf(83)) ?: "", vecchia)
        }

}
