/*
 * Checks and writes the module 76 map in the radio's data memory. leggi validates a map file's
 * header and offset table. haModulo and posto scan 128-byte descriptors and accept only those with
 * the magic value and a matching CRC. scrivi installs a progress callback on the LinkV6, and
 * scriviPassi opens the data link and requires module 76 or 70. It then clears an old file that is
 * too small, and scriviFile creates the file, locates it through posto, and writes and verifies
 * only when the radio's CRC differs. The progress callback is cleared whether or not the write
 * succeeds.
 */
package com.lorlalio.ijvdisplay.mappe

import com.lorlalio.ijvdisplay.radio.LinkV6
import com.lorlalio.ijvdisplay.radio.ScritturaFallita
import kotlin.math.min

/** Carta del modulo 76: il formato binario e la scrittura nella memoria-dati della radio. */
object MappaV6 {
    /**
     * Descriptor stride: byte 6 holds the kind (DESC_APP or DESC_DATI), bytes 4–5 the owner or
     * module number, and the stored CRC sits at offset DESC_CRC.
     */
    private const val DESC = 128
    private const val DESC_APP = 1
    private const val DESC_DATI = 2
    private const val DESC_CRC = 60
    /**
     * Header length in bytes; the offset table starts right after it.
     */
    private const val TESTA = 24

    /** Firma che tutti i descrittori portano in testa, letta come intero little-endian. */
    private const val DESC_MAGIC = 0x4446_3656L

    /** Modulo che porta la carta. */
    const val MODULO_MAPPA = 76
    const val MODULO_GPS = 70

    /** Proprietario nostro dentro la memoria-dati. */
    const val PROPRIETARIO = 0xFFFE

    /** Numero del file della carta per il nostro proprietario. */
    const val NUMERO = 2
    const val VERSIONE = 2

    /** Dove sta la lista dei file. */
    const val DIR_FILE = 0x13000L

    /** Dove sta l'elenco dei moduli. */
    const val ELENCO_MODULI = 0x60000L
    const val ELENCO_MISURA = 0x4000

    /** Dove comincia la zona dei file: un file che parte prima non è valido. */
    private const val ZONA_FILE = 0x60000L
    private const val LIMITE_CHIP = 0x400000L

    /** Tetto della carta in byte. */
    const val MAX_BYTE = 0x40000

    /** Lato massimo della carta in chilometri. */
    const val LATO_MAX_KM = 60.0

    private fun u16(b: ByteArray, at: Int) =
        (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)

    private fun u32(b: ByteArray, at: Int) =
        (b[at].toLong() and 0xFF) or ((b[at + 1].toLong() and 0xFF) shl 8) or
            ((b[at + 2].toLong() and 0xFF) shl 16) or ((b[at + 3].toLong() and 0xFF) shl 24)

    /** Controlla intestazione e tabella degli scostamenti: null se il file non è una carta
     *  valida, altrimenti angolo e lati in chilometri. */
    fun leggi(file: ByteArray): InfoMappa? {
        // The file must be longer than the header and begin with the four ASCII bytes "IJVM".
        if (file.size <= TESTA || String(file, 0, 4, Charsets.ISO_8859_1) != "IJVM") return null
        if (file[4].toInt() != VERSIONE) return null
        val passi = file[5].toInt() and 0xFF
        val segmenti = file[6].toInt() and 0xFF
        val passo = u16(file, 18)
        if (passi == 0 || segmenti == 0 || passo == 0) return null
        // There is one 4-byte offset per grid point. For example, 3 steps by 2 segments give 7
        // entries and a 28-byte table, so the first offset must be 24 + 28 = 52.
        val punti = passi * segmenti + 1
        if (file.size < TESTA + punti * Integer.BYTES) return null

        // Gli scostamenti partono subito dopo la tabella, non calano e finiscono a fine file.
        var limite = (TESTA + punti * Integer.BYTES).toLong()
        for (i in 0 until punti) {
            val offerto = u32(file, TESTA + i * Integer.BYTES)
            if (i == 0 && offerto != limite) return null
            if (offerto < limite) return null
            limite = offerto
        }
        // The last offset must land exactly on the file end, so no bytes may trail.
        if (limite != file.size.toLong()) return null

        // Corners are stored scaled by 1e6 and read as signed. Each side is a count times passo
        // divided by 1000, so 3 steps with passo 500 give 1.5 km.
        return InfoMappa(
            sud = u32(file, 8).toInt() / 1e6,
            ovest = u32(file, 12).toInt() / 1e6,
            larghezzaKm = passi * passo / 1000.0,
            altezzaKm = segmenti * passo / 1000.0,
        )
    }

    private fun descrittoreBuono(d: ByteArray, at: Int) =
        u32(d, at) == DESC_MAGIC &&
            (LinkV6.crc32(d, at, DESC_CRC) xor 0xFFFFFFFFL) == u32(d, at + DESC_CRC)

    /** Vero se l'elenco ha un descrittore di modulo intatto con quel numero. */
    fun haModulo(elenco: ByteArray, modulo: Int): Boolean {
        for (i in 0 until elenco.size / DESC) {
            val d = i * DESC
            if (elenco[d + 6].toInt() == DESC_APP && u16(elenco, d + 4) == modulo &&
                descrittoreBuono(elenco, d)
            ) return true
        }
        return false
    }

    /** Inizio e lunghezza del file di proprietario e numero dati, da descrittori intatti;
     *  se ce n'è più d'uno vale l'ultimo. */
    fun posto(dir: ByteArray, proprietario: Int, numero: Int): Pair<Long, Long>? {
        // The scan runs to the end, so a later valid entry replaces an earlier one.
        var trovato: Pair<Long, Long>? = null
        for (i in 0 until dir.size / DESC) {
            val d = i * DESC
            if (!descrittoreBuono(dir, d) || dir[d + 6].toInt() != DESC_DATI) continue
            if (u16(dir, d + 4) != proprietario || (dir[d + 7].toInt() and 0xFF) != numero) continue
            val inizio = u32(dir, d + 20)
            val lunghezza = u32(dir, d + 24)
            // The bound is written as LIMITE_CHIP - inizio rather than inizio + lunghezza. It
            // rejects any file that would end past the chip limit.
            if (lunghezza == 0L || inizio < ZONA_FILE || lunghezza > LIMITE_CHIP - inizio) continue
            trovato = inizio to lunghezza
        }
        return trovato
    }

    /** Richieste previste sul link per scrivere la carta. */
    fun richieste(mappa: ByteArray): Int = mappa.size / 128 + 88

    /** Scrive la carta riportando l'avanzamento in [fatto]. */
    fun scrivi(link: LinkV6, mappa: ByteArray, fatto: (Double) -> Unit = {}): ScritturaMappa {
        // Progress is capped at 0.99 and skipped when the total is zero. The finally below clears
        // the callback even if writing throws.
        link.passi = { fatti, totale -> if (totale > 0) fatto(min(0.99, fatti.toDouble() / totale)) }
        return try {
            scriviPassi(link, mappa)
        } finally {
            link.passi = null
        }
    }

    private fun scriviPassi(link: LinkV6, mappa: ByteArray): ScritturaMappa {
        val previsti = richieste(mappa)
        link.apriDati(previsti + 1)
        if (!link.haListaFile()) return ScritturaMappa(EsitoMappa.NON_ANCORA, 0, tolta = false)

        val moduli = link.leggiDati(ELENCO_MODULI, ELENCO_MISURA)
        if (!haModulo(moduli, MODULO_MAPPA) && !haModulo(moduli, MODULO_GPS)) {
            // Senza modulo della carta né del GPS non si scrive.
            return ScritturaMappa(EsitoMappa.SENZA_MODULO, 0, tolta = false)
        }

        val primaByte = link.fileNuovo(PROPRIETARIO, NUMERO, mappa.size)
            ?: return ScritturaMappa(EsitoMappa.NON_ANCORA, 0, tolta = false)
        // daTogliere means an old file exists but is smaller than the map. It must be removed
        // before scriviFile asks for a new one.
        val daTogliere = primaByte != 0L && primaByte < mappa.size
        if (daTogliere && link.fileTogli(PROPRIETARIO, NUMERO) == 0L) {
            // Il vecchio file è troppo piccolo e non si lascia togliere.
            return ScritturaMappa(EsitoMappa.PIU_PICCOLA, primaByte, tolta = false)
        }

        return ScritturaMappa(scriviFile(link, mappa), primaByte, daTogliere)
    }

    private fun scriviFile(link: LinkV6, mappa: ByteArray): EsitoMappa {
        val misura = link.fileNuovo(PROPRIETARIO, NUMERO, mappa.size)
            ?: return EsitoMappa.NON_ANCORA
        // fileNuovo's size decides the outcome: null means not ready, 0 means no space, and less
        // than the map means too small.
        if (misura == 0L) return EsitoMappa.SENZA_POSTO
        if (misura < mappa.size) return EsitoMappa.PIU_PICCOLA

        val dir = link.leggiDati(DIR_FILE, 4096)
        val (inizio, lunghezza) = posto(dir, PROPRIETARIO, NUMERO) ?: throw ScritturaFallita()
        // The directory entry must report the same size that fileNuovo returned; otherwise the
        // write fails.
        if (lunghezza != misura) throw ScritturaFallita()

        // Il file occupa tutto il posto: oltre la carta resta 0xFF.
        val file = ByteArray(lunghezza.toInt()) { -1 }
        mappa.copyInto(file)
        // If the radio's CRC over the whole area already matches, nothing is written. A null CRC
        // counts as a mismatch and adds the needed reads to the announced request count.
        val visto = link.crcRadio(inizio, file.size)
        if (visto != LinkV6.crc32(file)) {
            link.annuncia(
                LinkV6.contaPut(file) + 2 +
                    (if (visto == null) LinkV6.contaLetture(inizio, file.size) else 0)
            )
            link.fileAzzera(PROPRIETARIO, NUMERO)
            link.fileScrivi(PROPRIETARIO, NUMERO, file)
            // After zeroing and rewriting, the content read back must equal the padded file, or
            // VerificaFallita is thrown.
            if (!link.uguale(inizio, file)) throw VerificaFallita()
        }
        return EsitoMappa.SCRITTA
    }
}
