/*
 * Speaks the V6 radio's framed request and reply protocol over a FiloRadio byte link. Every
 * operation goes through chiedi, which builds a frame with richiesta, writes it and scans the
 * shared resto buffer in aspettaRisposta for a 12-byte reply that echoes the same sequence number.
 * Bulk payloads that follow a reply are then pulled from the same buffer by aspettaByte. File, CRC
 * and read commands run inside a data session opened by apriDati and closed by chiudiDati, while
 * chiediInSessione reopens it on silence and conta reports progress through passi. Sector writes
 * stage pages and then commit them, and the companion counters predict how many commands a write
 * or read will issue.
 */
package com.lorlalio.ijvdisplay.radio

import java.util.zip.CRC32

/**
 * Il protocollo della radio V6 su [FiloRadio]: richieste con CRC, sessione dati, file e settori.
 */
class LinkV6(private val filo: FiloRadio) {

    companion object {
        // Comandi
        const val CMD_INFO = 0x08
        const val CMD_DATA = 0x09
        const val CMD_READ = 0x0A
        const val CMD_STAGE = 0x0B
        const val CMD_COMMIT = 0x0C
        const val CMD_END = 0x05
        const val CMD_APP = 0x10
        const val CMD_FILE_NEW = 0x14
        const val CMD_FILE_PUT = 0x15
        const val CMD_FILE_CLEAR = 0x0F
        const val CMD_FILE_DROP = 0x17
        const val CMD_FILE_INFO = 0x11
        const val CMD_FILE_LIST = 0x16
        const val CMD_CRC = 0x04
        const val CMD_UID = 0x0D

        // Esiti
        const val OK = 0x00
        /**
         * BAD_CRC makes chiedi resend the same frame. RIFIUTATA makes several callers return null
         * or throw ScritturaFallita instead of retrying.
         */
        const val BAD_CRC = 0x01
        const val RIFIUTATA = 0x02

        /**
         * Page size in bytes: the most leggiDati reads per command, and the span that fileScrivi
         * pieces and scriviSettore stage pages never cross.
         */
        const val PAGINA = 0x100
        const val BLOCCO_LETTURA = 256

        /**
         * Sector size: scriviSettore stages exactly this many bytes, and reads never cross a
         * sector boundary.
         */
        const val SETTORE = 4096

        /** Byte al più in un pezzo mandato da [fileScrivi]. */
        const val PEZZO_FILE = PAGINA - 0x38

        /**
         * Attempts per request inside sessions and per chunk in leggiDati; scriviSettore makes
         * TENTATIVI - 1 rounds, so two.
         */
        private const val TENTATIVI = 3

        /**
         * Reply timeouts in milliseconds: PROBE_MS for the single info probe, REPLY_MS for
         * ordinary commands, and WRITE_MS for staging and committing sector pages.
         */
        private const val PROBE_MS = 400
        private const val REPLY_MS = 3000
        private const val WRITE_MS = 10_000
        /**
         * Largest reply payload that app accepts; a longer announced length makes it empty the
         * buffer and try again.
         */
        const val APP_REPLY_MAX = 240
        const val APP_SERVICES = 0x17

        /**
         * Timeout for file creation, removal, clearing and the radio-side CRC.
         */
        private const val FILE_MS = 30_000

        const val MSG_MUTA = "The V6 radio stopped answering."

        /** Quanti pezzi manda [fileScrivi] per [contenuto]: quelli non tutti 0xFF. */
        fun contaPut(contenuto: ByteArray): Int {
            // Walks the same piece boundaries as fileScrivi, so the count matches the CMD_FILE_PUT
            // commands it sends. With PEZZO_FILE = 200 and 600 bytes the pieces are 0–200, 200–256
            // (stopping at the page edge), 256–456, 456–512 and 512–600: five, minus any made only
            // of 0xFF.
            var pezzi = 0
            var inizio = 0
            while (inizio < contenuto.size) {
                val fine = minOf(contenuto.size, inizio + minOf(PEZZO_FILE, PAGINA - inizio % PAGINA))
                if ((inizio until fine).any { contenuto[it] != 0xFF.toByte() }) pezzi++
                inizio = fine
            }
            return pezzi
        }

        /** Quante letture fa [leggiDati] per [n] byte da [addr]. */
        fun contaLetture(addr: Long, n: Int): Int {
            // Mirrors the split in leggiDati: spans end at each sector boundary, and each span
            // costs one read per started page. For addr 4000 and n 300 the spans are 96 bytes up
            // to 4096 and then 204 bytes, so two reads.
            var letture = 0
            var fatti = 0
            while (fatti < n) {
                val b = minOf(n - fatti, (SETTORE - (addr + fatti) % SETTORE).toInt())
                letture += (b + PAGINA - 1) / PAGINA
                fatti += b
            }
            return letture
        }

        /** CRC-32 di [n] byte di [b] a partire da [da]. */
        fun crc32(b: ByteArray, da: Int = 0, n: Int = b.size - da): Long {
            val c = CRC32()
            c.update(b, da, n)
            return c.value
        }

        /** Intero senza segno a 32 bit, little-endian, da [o]. */
        private fun u32(b: ByteArray, o: Int): Long =
            (b[o].toLong() and 0xFF) or ((b[o + 1].toLong() and 0xFF) shl 8) or ((b[o + 2].toLong() and 0xFF) shl 16) or ((b[o + 3].toLong() and 0xFF) shl 24)

        /**
         * Una richiesta: A5 5A, comando, numero, indirizzo (4 byte LE), lunghezza dei dati (2 byte LE), dati,
         * CRC-32 (4 byte LE) dal comando alla fine dei dati.
         */
        fun richiesta(cmd: Int, seq: Int, addr: Long, dati: ByteArray): ByteArray {
            // The frame is 14 bytes plus the data: 2 header bytes, command, sequence, 4 address
            // bytes, 2 length bytes, the data and a 4-byte CRC. Only the low 16 bits of the data
            // size fit the length field, and the CRC covers offsets 2 to 9 plus the data.
            val r = ByteArray(14 + dati.size)
            r[0] = 0xA5.toByte()
            r[1] = 'Z'.code.toByte()
            r[2] = cmd.toByte()
            r[3] = seq.toByte()
            for (i in 0..3) r[4 + i] = (addr shr (8 * i)).toByte()
            r[8] = dati.size.toByte()
            r[9] = (dati.size shr 8).toByte()
            dati.copyInto(r, 10)
            val crc = crc32(r, 2, 8 + dati.size)
            for (i in 0..3) r[10 + dati.size + i] = (crc shr (8 * i)).toByte()
            return r
        }
    }

    /**
     * A decoded reply: esito is the status byte at offset 2, and valore is the little-endian
     * 32-bit value at offsets 4 to 7.
     */
    private class Risposta(val esito: Int, val valore: Long)

    /**
     * Sequence number of the latest request, wrapping at 256; a reply is accepted only when it
     * echoes this number.
     */
    private var seq = 0

    /** Byte arrivati dal filo e non ancora consumati. */
    private var resto = ByteArray(0)

    /** Vero mentre è aperta una sessione dati, da [apriDati] a [chiudiDati]. */
    private var inSessione = false

    /** Quanti comandi si sono fatti da quando c'è una sessione, su quanti se ne erano annunciati. */
    private var fatte = 0
    private var totale = 0

    /** Vero dopo che si è scritto qualcosa sulla radio. */
    var scritto = false
        private set

    /** Avanzamento: chiamata a ogni comando della sessione con (fatti, totale). */
    var passi: ((fatti: Int, totale: Int) -> Unit)? = null

    /**
     * Appends what the link delivered. aspettaRisposta and aspettaByte both consume from the front
     * of this buffer, so bytes after a reply stay for the next reader.
     */
    private fun aggiungi(b: ByteArray) {
        if (b.isEmpty()) return
        resto += b
    }
    /**
     * Drops the first n bytes, clamped so that asking for more than is buffered simply empties the
     * buffer.
     */
    private fun togli(n: Int) { resto = resto.copyOfRange(n.coerceAtMost(resto.size), resto.size) }

    private fun u32le(v: Long): ByteArray =
        byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte())

    /** Una risposta intera entro [timeoutMs], o null. Il CRC scarta le cornici rovinate. */
    private fun aspettaRisposta(timeoutMs: Int): Risposta? {
        val finisce = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Una risposta intera: 12 byte, intestazione Z¥, numero di questo verbo, CRC del corpo.
            var i = -1
            // Looks for the reply header 5A A5, the reverse of the request header. Junk before the
            // header is kept until a reply is accepted there or the header is dropped.
            for (j in 0 until resto.size - 1) if (resto[j] == 'Z'.code.toByte() && resto[j + 1] == 0xA5.toByte()) { i = j; break }
            // When no header is found, only the last byte is kept, since it may be the first half
            // of a header split across reads.
            if (i < 0) { if (resto.size > 1) togli(resto.size - 1) }
            else if (resto.size - i >= 12) {
                val d = resto.copyOfRange(i, i + 12)
                // A frame whose CRC over bytes 2 to 7 or whose sequence does not match is skipped
                // by dropping its two header bytes and rescanning, so replies carrying an older
                // number are ignored.
                if (crc32(d, 2, 6) == u32(d, 8) && (d[3].toInt() and 0xFF) == seq) {
                    togli(i + 12)
                    return Risposta(d[2].toInt() and 0xFF, u32(d, 4))
                }
                togli(i + 2)
                continue
            }
            // When more bytes are needed, each read waits at most 50 ms so the deadline is checked
            // often.
            val manca = finisce - System.currentTimeMillis()
            if (manca <= 0) return null
            aggiungi(filo.leggi(minOf(manca, 50L).toInt()))
        }
    }

    /** Esattamente [n] byte dal filo entro [timeoutMs], o null. */
    private fun aspettaByte(n: Int, timeoutMs: Int): ByteArray? {
        val finisce = System.currentTimeMillis() + timeoutMs
        // No header is searched for: the bytes must be the payload that follows a reply already
        // consumed.
        while (resto.size < n) {
            val manca = finisce - System.currentTimeMillis()
            if (manca <= 0) return null
            aggiungi(filo.leggi(minOf(manca, 50L).toInt()))
        }
        val d = resto.copyOfRange(0, n)
        togli(n)
        return d
    }

    /**
     * Manda la richiesta fino a [tentativi] volte, sempre con lo stesso numero; null se non arriva una risposta
     * o arriva solo [BAD_CRC].
     */
    private fun chiedi(cmd: Int, addr: Long, dati: ByteArray, timeoutMs: Int, tentativi: Int): Risposta? {
        // The number advances once per logical request, and every retry resends the identical
        // frame, so a late answer to an earlier attempt still matches.
        seq = (seq + 1) and 0xFF
        val r = richiesta(cmd, seq, addr, dati)
        repeat(tentativi) {
            filo.scrivi(r)
            val ris = aspettaRisposta(timeoutMs)
            // A reply with any other status, including RIFIUTATA, is returned for the caller to
            // judge.
            if (ris != null && ris.esito != BAD_CRC) return ris
        }
        return null
    }

    /** Colpo d'occhio se la radio c'è: una sola domanda con attesa breve; null se non risponde o rifiuta. */
    fun info(): InfoV6? {
        // One attempt with the short PROBE_MS, so an absent radio is noticed quickly.
        val ris = chiedi(CMD_INFO, 0, ByteArray(0), PROBE_MS, tentativi = 1) ?: return null
        if (ris.esito != OK) return null
        val v = ris.valore
        // The top byte packs several fields. For valore 0xC3020105 the result is 5, 1, 2, then the
        // low nibble 3, bits 4–5 giving 0, and bits 7 and 6 both set.
        val flag = ((v shr 24) and 0xFF).toInt()
        return InfoV6(
            (v and 0xFF).toInt(),
            ((v shr 8) and 0xFF).toInt(),
            ((v shr 16) and 0xFF).toInt(),
            flag and 0x0F,
            (flag shr 4) and 0x03,
            (flag and 0x80) != 0,
            (flag and 0x40) != 0,
        )
    }

    /** L'identificativo della radio (fino a 32 byte), verificato col CRC; null dopo tre giri a vuoto. */
    fun uid(): ByteArray? {
        repeat(3) {
            val ris = chiedi(CMD_UID, 0, ByteArray(0), REPLY_MS, tentativi = 1)
            // valore is the UID length; a length of zero or above 32 makes the round count as
            // empty.
            if (ris == null || ris.esito != OK || ris.valore == 0L || ris.valore > 32) return@repeat
            val n = ris.valore.toInt()
            // The UID follows the reply as n bytes plus their little-endian CRC-32.
            val b = aspettaByte(n + 4, REPLY_MS)
            if (b != null && crc32(b, 0, n) == u32(b, n)) return b.copyOf(n)
            // On a bad or missing payload the buffer is emptied, so the next round starts in step
            // with the radio.
            resto = ByteArray(0)
        }
        return null
    }

    /**
     * Un comando applicativo per [modulo]: la risposta (al più [APP_REPLY_MAX] byte) verificata col CRC,
     * o null se la radio rifiuta.
     */
    fun app(modulo: Int, richiesta: ByteArray): ByteArray? {
        repeat(3) {
            val ris = chiedi(CMD_APP, modulo.toLong(), richiesta, REPLY_MS, tentativi = 1)
            if (ris == null) return@repeat
            // A refusal ends at once with null. Only silence or damaged payloads are retried, and
            // three failures throw RadioMuta rather than returning null.
            if (ris.esito == RIFIUTATA) return null
            val n = ris.valore.toInt()
            if (ris.esito != OK || n > APP_REPLY_MAX) { resto = ByteArray(0); return@repeat }
            val b = aspettaByte(n + 4, REPLY_MS)
            if (b != null && crc32(b, 0, n) == u32(b, n)) return b.copyOf(n)
            resto = ByteArray(0)
        }
        throw RadioMuta(MSG_MUTA)
    }

    /** [app] con la risposta letta come testo ASCII, senza spazi ai bordi. */
    fun appTesto(modulo: Int, richiesta: ByteArray): String? =
        app(modulo, richiesta)?.toString(Charsets.US_ASCII)?.trim()

    /** Due valori a 32 bit che la radio dà su un file, o null se rifiuta. */
    fun fileInfo(proprietario: Int, numero: Int): Pair<Long, Int>? {
        repeat(3) {
            // nome packs the owner and the number into the address: owner 2 and number 7 give
            // 0x0207.
            val ris = chiedi(CMD_FILE_INFO, nome(proprietario, numero), ByteArray(0), REPLY_MS, tentativi = 1)
            if (ris == null) return@repeat   // muta: si riprova
            if (ris.esito == RIFIUTATA) return null
            // The payload must be exactly 8 bytes, holding two little-endian 32-bit values that
            // are followed by their CRC.
            if (ris.esito != OK || ris.valore != 8L) { resto = ByteArray(0); return@repeat }
            val b = aspettaByte(12, REPLY_MS)
            if (b != null && crc32(b, 0, 8) == u32(b, 8)) return u32(b, 0) to u32(b, 4).toInt()
            resto = ByteArray(0)   // cornici rovinate: un altro giro
        }
        throw RadioMuta(MSG_MUTA)
    }

    /**
     * Apre la sessione dati, o la rinnova se è già aperta; [richieste] sono i comandi annunciati, il totale
     * passato a [passi].
     */
    fun apriDati(richieste: Int = 0) {
        // Renewing an open session is itself counted as a session command before it is sent.
        if (inSessione)
            conta()
        val ris = chiedi(CMD_DATA, richieste.toLong(), ByteArray(0), REPLY_MS, TENTATIVI)
            ?: throw RadioMuta(MSG_MUTA)
        if (ris.esito != OK) throw SenzaCollegamentoDati()
        // A fresh session restarts the count. A renewal keeps fatte and changes totale only when a
        // non-zero total is given.
        if (!inSessione) { fatte = 0; totale = richieste }
        else if (richieste != 0) totale = richieste
        inSessione = true
    }

    /** Conta un comando della sessione e lo dice a [passi]. */
    private fun conta() { fatte++; passi?.invoke(fatte, totale) }

    /** Annuncia [altre] richieste in arrivo: se il totale non basta, lo si rinnova con la radio. */
    fun annuncia(altre: Int) {
        // The new total covers the commands already done, the renewal that apriDati will count,
        // the announced commands and one more. With fatte 3 and altre 5 it is 10, and it is sent
        // only if it exceeds the current totale.
        if (altre > 0 && inSessione) { val nuovo = fatte + 1 + altre + 1; if (nuovo > totale) apriDati(nuovo) }
    }

    /** Un comando dentro la sessione dati, che si riapre se manca o se la radio non risponde. */
    private fun chiediInSessione(cmd: Int, addr: Long, dati: ByteArray, timeoutMs: Int = REPLY_MS): Risposta {
        // Each call is counted once before sending. If the radio stays silent, the session is
        // renewed, which counts once more, and the same command is tried again before RadioMuta.
        if (!inSessione) apriDati()
        conta()
        val ris = chiedi(cmd, addr, dati, timeoutMs, TENTATIVI)
        if (ris != null) return ris
        apriDati()
        return chiedi(cmd, addr, dati, timeoutMs, TENTATIVI) ?: throw RadioMuta(MSG_MUTA)
    }

    /** Vero se la radio accetta [CMD_FILE_LIST]. */
    fun haListaFile(): Boolean = chiediInSessione(CMD_FILE_LIST, 0, ByteArray(0)).esito == OK

    /** Crea un file di [misura] byte; null se la radio rifiuta, altrimenti il valore della risposta. */
    fun fileNuovo(proprietario: Int, numero: Int, misura: Int): Long? {
        // The size travels as 4 little-endian data bytes, and a non-zero valore marks the radio as
        // written.
        val ris = chiediInSessione(CMD_FILE_NEW, nome(proprietario, numero), u32le(misura.toLong()), FILE_MS)
        if (ris.esito == RIFIUTATA) return null
        if (ris.esito != OK) throw ScritturaFallita()
        if (ris.valore != 0L) scritto = true
        return ris.valore
    }

    /** Toglie un file dalla radio. */
    fun fileTogli(proprietario: Int, numero: Int): Long {
        // Unlike fileNuovo, a refusal gets no special case: any non-OK status throws.
        val ris = chiediInSessione(CMD_FILE_DROP, nome(proprietario, numero), ByteArray(0), FILE_MS)
        if (ris.esito != OK) throw ScritturaFallita()
        if (ris.valore != 0L) scritto = true
        return ris.valore
    }

    /** Azzera un file della radio. */
    fun fileAzzera(proprietario: Int, numero: Int): Long {
        // Never sets scritto, whatever valore holds.
        val ris = chiediInSessione(CMD_FILE_CLEAR, nome(proprietario, numero), ByteArray(0), FILE_MS)
        if (ris.esito != OK) throw ScritturaFallita()
        return ris.valore
    }

    /**
     * Scrive [contenuto] nel file a pezzi di al più [PEZZO_FILE] byte che non attraversano una [PAGINA], ognuno
     * col suo scostamento in testa. [fatto] riceve quanti byte sono stati trattati.
     */
    fun fileScrivi(proprietario: Int, numero: Int, contenuto: ByteArray, fatto: (Int) -> Unit = {}) {
        var inizio = 0
        while (inizio < contenuto.size) {
            // Same boundaries as contaPut: a piece ends after PEZZO_FILE bytes or at the next page
            // edge, whichever comes first.
            val fine = minOf(contenuto.size, inizio + minOf(PEZZO_FILE, PAGINA - inizio % PAGINA))
            // i pezzi tutti 0xFF non si mandano
            if (!(inizio until fine).all { contenuto[it] == 0xFF.toByte() }) {
                // The data is the 4-byte offset followed by the piece, so at most 204 bytes, and
                // each reply is awaited for up to 10 seconds.
                val r = chiediInSessione(CMD_FILE_PUT, nome(proprietario, numero), u32le(inizio.toLong()) + contenuto.copyOfRange(inizio, fine), 10000)
                if (r.esito != OK) throw ScritturaFallita()
                scritto = true
            }
            // Progress is reported for skipped pieces too, so for non-empty content the last call
            // receives contenuto.size.
            fatto(fine)
            inizio = fine
        }
    }

    /**
     * Scrive un settore di [SETTORE] byte: lo carica a pagine ([CMD_STAGE]) e lo conferma ([CMD_COMMIT]).
     * Due giri; poi [RadioMuta] se la radio tace, [ScritturaFallita] altrimenti.
     */
    fun scriviSettore(settore: Long, voluto: ByteArray) {
        // voluto must hold at least SETTORE bytes, since each of the 16 pages is copied from it.
        // Stage and commit go through chiedi directly, so passi does not count them.
        for (giro in 1 until TENTATIVI) {
            var esito: Int? = OK
            apriDati()
            var caricato = 0
            // Stops at the first page whose status is not OK; a null esito means no reply arrived
            // after TENTATIVI sends.
            while (caricato < SETTORE && esito == OK) {
                val risposta = chiedi(CMD_STAGE, settore + caricato, voluto.copyOfRange(caricato, caricato + PAGINA), WRITE_MS, TENTATIVI)
                esito = risposta?.esito
                caricato += PAGINA
            }
            if (esito == OK) {
                val commit = chiedi(CMD_COMMIT, settore, ByteArray(0), WRITE_MS, tentativi = 1)?.esito
                if (commit == OK) { scritto = true; return }
                // A commit answered with any status other than OK fails at once; only a silent
                // commit leads to another round.
                if (commit != null) throw ScritturaFallita()
                esito = commit
            }
            // A refused stage page fails at once, without a second round.
            if (esito == RIFIUTATA) throw ScritturaFallita()
            if (giro == TENTATIVI - 1) {
                if (esito == null) throw RadioMuta(MSG_MUTA)
                throw ScritturaFallita()
            }
        }
    }

    /** Vero se la radio ha in [addr] proprio [voluto]: col CRC della radio se lo dà, altrimenti rileggendo. */
    fun uguale(addr: Long, voluto: ByteArray): Boolean {
        // Prefers comparing the radio's CRC over the range with the local one, which costs one
        // command instead of reading every page back.
        val ris = crcRadio(addr, voluto.size)
        if (ris != null) return ris == crc32(voluto)
        return leggiDati(addr, voluto.size).contentEquals(voluto)
    }

    /** Il CRC-32 che la radio calcola su [n] byte da [addr], o null se non lo dà. */
    fun crcRadio(addr: Long, n: Int): Long? {
        // The length travels as 4 little-endian data bytes; any non-OK status means the radio
        // gives no CRC, so null is returned.
        val ris = chiediInSessione(CMD_CRC, addr, u32le(n.toLong()), FILE_MS)
        return if (ris.esito == OK) ris.valore else null
    }

    /** Legge [n] byte da [addr] a pagine che non attraversano un [SETTORE], ognuna verificata col CRC. */
    fun leggiDati(addr: Long, n: Int): ByteArray {
        val out = ByteArray(n)
        var fatti = 0
        while (fatti < n) {
            // A chunk is at most one page and never crosses a sector: at addr 4000 with 300 bytes
            // the chunks are 96 and 204 bytes.
            val pag = minOf(PAGINA, minOf(n - fatti, (SETTORE - (addr + fatti) % SETTORE).toInt()))
            val a = addr + fatti
            var b: ByteArray? = null
            repeat(TENTATIVI) {
                if (b != null) return@repeat
                val ris = chiediInSessione(CMD_READ, a, byteArrayOf(pag.toByte(), (pag shr 8).toByte()))
                // A refused read, or a length other than the one requested, is not retried; only
                // damaged payloads get further attempts.
                if (ris.esito != OK || ris.valore != pag.toLong()) throw RadioMuta(MSG_MUTA)
                val d = aspettaByte(pag + 4, REPLY_MS)
                // The payload is pag bytes plus their CRC. On a mismatch the buffer is emptied and
                // the read is requested again with a new number.
                if (d != null && crc32(d, 0, pag) == u32(d, pag)) b = d.copyOf(pag) else resto = ByteArray(0)
            }
            (b ?: throw RadioMuta(MSG_MUTA)).copyInto(out, fatti)
            fatti += pag
        }
        return out
    }

    /** Chiude la sessione dati. Se si è scritto, la chiusura si manda senza aspettare risposta. */
    fun chiudiDati() {
        if (!inSessione) return
        // State is reset before sending, so the session counts as closed even if the end command
        // gets no answer.
        inSessione = false
        fatte = 0
        totale = 0
        if (scritto) {
            // After writes the end frame is sent without waiting, but the number still advances as
            // chiedi would, keeping later replies matchable.
            seq = (seq + 1) and 0xFF
            filo.scrivi(richiesta(CMD_END, seq, 0, ByteArray(0)))
        } else {
            chiedi(CMD_END, 0, ByteArray(0), REPLY_MS, tentativi = 1)
        }
    }

    /** Indirizzo di un file: [proprietario] nel secondo byte, [numero] nel primo. */
    private fun nome(proprietario: Int, numero: Int): Long = numero.toLong() or (proprietario.toLong() shl 8)
}
