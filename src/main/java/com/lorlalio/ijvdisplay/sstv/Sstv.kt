package com.lorlalio.ijvdisplay.sstv

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.CRC32
import kotlin.math.min

/**
 * Tutto il linguaggio SSTV della IJV-Display, a un solo posto: leggere e
 * scrivere il file dell'emulatore, riconoscere l'impronta di una foto,
 * scaricarla e mandarla al modulo con i suoi comandi e capirne le risposte.
 */
object Sstv {

    /* ===== File dell'emulatore: un'intestazione da 4 KB poi l'immagine ===== */

    /** Quanto e grande l'intestazione del file dell'emulatore. */
    const val TESTA = 4096

    private const val LARGHEZZA_MASSIMA = 320
    private const val ALTEZZA_MASSIMA = 256

    /* ===== Il modulo SSTV ===== */

    const val MODULO = 67

    /** Quanto e grande un pezzo di file in un comando `W`. */
    const val BLOCCO_TX = 240

    /** I byte dell'intestazione che contano davvero (firma, misure e
     *  modalita), mandati al modulo col comando `O`. */
    const val TESTA_UTILE = 28

    /** Quanto si chiede di default a ogni comando `R`. */
    const val BLOCCO_R = 79

    /** Larghezza delle foto trasmesse. */
    const val LARGHEZZA_TX = 320

    /** Un modo di trasmissione: come si chiama nel file, codice VIS, tipo,
     *  altezza della foto e quanto dura sull'aria. */
    class ModoTx(val corto: String, val vis: Int, val tipo: Int,
                 val altezza: Int, val secondi: Int) {
        val nome: String get() = nomeModo(corto) + " (" + secondi + ""
    }

    /** I modi ammessi per trasmettere. */
    val MODI_TX: List<ModoTx> = listOf(
        ModoTx("", 8, 1, 240, 36),
        ModoTx("", 44, 0, 256, 114))

    private fun u16(b: ByteArray, at: Int): Int =
        (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)

    private fun u32(b: ByteArray, at: Int): Long =
        u16(b, at).toLong() or (u16(b, at + 2).toLong() shl 16)

    fun put16(b: ByteArray, at: Int, v: Int) {
        b[at] = v.toByte()
        b[at + 1] = (v shr 8).toByte()
    }

    fun put32(b: ByteArray, at: Int, v: Long) {
        put16(b, at, (v and 0xFFFF).toInt())
        put16(b, at + 2, ((v shr 16) and 0xFFFF).toInt())
    }

    /** Le misure della foto, o `null` se l'intestazione non e quella di un
     *  file SSTV valido. */
    fun misure(testa: ByteArray): Pair<Int, Int>? {
        if (testa.size < TESTA_UTILE || testa[0] != 'S'.code.toByte() ||
            testa[1] != 'S'.code.toByte() || testa[2] != 'T'.code.toByte() ||
            testa[3] != 'V'.code.toByte() || testa[4] != 1.toByte()) return null
        val w = u16(testa, 8)
        val h = u16(testa, 10)
        if (w <= 0 || w > LARGHEZZA_MASSIMA || w % 2 != 0 ||
            h <= 0 || h > ALTEZZA_MASSIMA) return null
        return w to h
    }

    /** Quanto occupa il file di una foto. */
    fun misuraFile(w: Int, h: Int): Int = TESTA + h * w * 3 / 2

    /**
     * Legge un file dell'emulatore e lo trasforma in una foto RGB. Se il
     * numero di righe scritte non c'e (0xFFFF) le conta fino alla prima riga
     * tutta a 0xFF. Ogni riga ha la luminanza e una sola delle due crominanze
     * (alternate tra righe pari e dispari): quella che manca si prende dalla
     * riga vicina, e dove non c'e niente si lascia il grigio (128).
     */
    fun leggi(file: ByteArray): FotoSstv? {
        val misure = misure(file) ?: return null
        val w = misure.first
        val h = misure.second
        if (file.size < misuraFile(w, h)) return null

        val istride = w * 3 / 2
        val scritte = u16(file, 12)
        val interrotta = scritte == 0xFFFF
        var righeViste: Int
        if (interrotta) {
            righeViste = 0
            scan@ for (r in 0 until h) {
                val o = TESTA + r * istride
                for (x in 0 until istride) if (file[o + x] != 0xFF.toByte()) { righeViste++; continue@scan }
                break
            }
        } else righeViste = min(scritte, h)

        val cw = w / 2
        val y = DoubleArray(w * h)
        val cr = DoubleArray(cw * h) { 128.0 }
        val cb = DoubleArray(cw * h) { 128.0 }
        for (rr in 0 until righeViste) {
            val o = TESTA + rr * istride
            for (xx in 0 until w) y[rr * w + xx] = (file[o + xx].toInt() and 0xFF).toDouble()
            val croma = if (rr % 2 == 0) cr else cb
            for (xx in 0 until cw) croma[rr * cw + xx] = (file[o + w + xx].toInt() and 0xFF).toDouble()
        }
        for (rr in 0 until h) {
            if (rr % 2 == 0) {
                for (xx in 0 until cw) cb[rr * cw + xx] =
                    if (rr + 1 < righeViste) cb[(rr + 1) * cw + xx]
                    else if (rr > 0) cb[(rr - 1) * cw + xx] else 128.0
            } else System.arraycopy(cr, (rr - 1) * cw, cr, rr * cw, cw)
        }

        fun px(v: Double) = v.coerceIn(0.0, 255.0).toInt().toByte()
        val rgb = ByteArray(w * h * 3)
        for (rr in 0 until h) for (xx in 0 until w) {
            val i = rr * w + xx
            val yy = y[i]
            val cbPixel = cb[rr * cw + xx / 2]
            val rMenoY = (cr[rr * cw + xx / 2] - 128.0) / 0.713
            val bMenoY = (cbPixel - 128.0) / 0.564
            val i3 = i * 3
            rgb[i3] = px(yy + rMenoY)                           // R
            rgb[i3 + 1] = px((yy - 0.299 * (yy + rMenoY) - 0.114 * (yy + bMenoY)) / 0.587) // G
            rgb[i3 + 2] = px(yy + bMenoY)                        // B
        }

        var modo = String(file, 20, 8, Charsets.US_ASCII).substringBefore('\u0000').trim()
        if (modo.isEmpty()) modo = "?"
        return FotoSstv(modo, file[5].toInt() and 0xFF, w, h,
            righeViste, interrotta, u16(file, 14), u32(file, 16) * 10,
            rgb, file.copyOf(misuraFile(w, h)))
    }

    fun nomeModo(corto: String): String = when (corto) {
        "" -> "Martin 1"
        "" -> "Martin 2"
        "" -> "Scottie 1"
        "" -> "Scottie 2"
        "" -> "Scottie DX"
        "" -> "Robot 36"
        "" -> "Robot 72"
        else -> corto
    }

    /** L'impronta della foto: misure e pixel passati per SHA-256, i primi
     *  10 caratteri. */
    fun impronta(foto: FotoSstv): String {
        val testa = ByteArray(4)
        put16(testa, 0, foto.larghezza)
        put16(testa, 2, foto.altezza)
        return impronta(testa + foto.rgb)
    }

    fun impronta(dati: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(dati).joinToString("") { "".format(it) }.substring(0, 10)

    /** Mette insieme il file dell'emulatore (4 KB d'intestazione riempita a
     *  0xFF e l'immagine) dai campi e dai dati di un blocco e lo rilegge.
     *  `null` se i campi o la lunghezza dei dati non tornano. */
    fun daBlocco(campi: Map<String, String>, dati: ByteArray, frequenzaHz: Long): FotoSstv? {
        val w = campi[""]?.toIntOrNull() ?: return null
        val h = campi[""]?.toIntOrNull() ?: return null
        if (campi[""] != "ycalt" || w <= 0 || w > LARGHEZZA_MASSIMA || w % 2 != 0 ||
            h <= 0 || h > ALTEZZA_MASSIMA || dati.size != h * w * 3 / 2) return null
        val numero = campi[""]?.toIntOrNull() ?: 0
        val modo = campi["mode"] ?: "?"
        val file = ByteArray(misuraFile(w, h))
        file.fill(0xFF.toByte(), 0, TESTA)
        "".toByteArray(Charsets.US_ASCII).copyInto(file)
        file[4] = 1
        put16(file, 8, w)
        put16(file, 10, h)
        put16(file, 12, h) // tutte le righe sono scritte
        put16(file, 14, numero.coerceIn(0, 65535))
        put32(file, 16, (frequenzaHz / 10).coerceIn(0, 0xFFFFFFFFL))
        file.fill(0, 20, TESTA_UTILE)
        modo.take(8).toByteArray(Charsets.US_ASCII).copyInto(file, 20)
        dati.copyInto(file, TESTA, 0)
        return leggi(file)
    }

    /** Vero se `crc` (in esadecimale) e il CRC32 dei dati. */
    fun crcGiusto(crc: String?, dati: ByteArray): Boolean =
        crc != null && crc.toLongOrNull(16) == crc32(dati, 0, dati.size)

    /** Prepara il file di una foto RGB da trasmettere nel modo dato:
     *  intestazione riempita a 0xFF con misure e modalita nelle posizioni
     *  0-27, poi per ogni riga la luminanza e, a righe alterne, una delle due
     *  crominanze a mezza larghezza. */
    fun codifica(rgb: ByteArray, modo: ModoTx): ByteArray {
        val h = modo.altezza
        require(rgb.size == LARGHEZZA_TX * h * 3) { "misure della foto sbagliate" }
        val file = ByteArray(misuraFile(LARGHEZZA_TX, h))
        file.fill(0xFF.toByte(), 0, TESTA)
        "".toByteArray(Charsets.US_ASCII).copyInto(file)
        file[4] = 1
        file[5] = modo.vis.toByte()
        file[6] = modo.tipo.toByte()
        put16(file, 8, LARGHEZZA_TX)
        put16(file, 10, h)
        put16(file, 12, 0xFFFF)
        put16(file, 14, 0)
        put32(file, 16, 0)
        file.fill(0, 20, TESTA_UTILE)
        modo.corto.toByteArray(Charsets.US_ASCII).copyInto(file, 20)
        val uv = DoubleArray(LARGHEZZA_TX)
        for (r in 0 until h) {
            val o = TESTA + r * (LARGHEZZA_TX * 3 / 2)
            for (x in 0 until LARGHEZZA_TX) {
                val p = (r * LARGHEZZA_TX + x) * 3
                val R = (rgb[p].toInt() and 0xFF).toDouble()
                val G = (rgb[p + 1].toInt() and 0xFF).toDouble()
                val B = (rgb[p + 2].toInt() and 0xFF).toDouble()
                val Y = 0.299 * R + 0.587 * G + 0.114 * B
                file[o + x] = tondo(Y)
                uv[x] = (tondo(if (r % 2 == 0) 128 + (R - Y) * 0.713
                                else 128 + (B - Y) * 0.564).toInt() and 0xFF).toDouble()
            }
            for (x in 0 until LARGHEZZA_TX / 2)
                file[o + LARGHEZZA_TX + x] = tondo((uv[2 * x] + uv[2 * x + 1]) / 2)
        }
        return file
    }

    private fun tondo(v: Double): Byte =
        Math.rint(v).coerceIn(0.0, 255.0).toInt().toByte()

    fun crc32(dati: ByteArray, da: Int = 0, n: Int = dati.size - da): Long {
        val crc = CRC32()
        crc.update(dati, da, n)
        return crc.value
    }

    enum class EsitoCancella { FATTO, OCCUPATA, VECCHIO, RIFIUTATA }

    /** Chiede al modulo di cancellare la foto (comando `C`). */
    fun cancella(app: (ByteArray) -> String?): EsitoCancella {
        val r = app(byteArrayOf('C'.code.toByte())) ?: return EsitoCancella.RIFIUTATA
        return when {
            r.startsWith("") -> EsitoCancella.FATTO
            r.startsWith("ERR BUSY") -> EsitoCancella.OCCUPATA
            else -> EsitoCancella.VECCHIO
        }
    }

    enum class EsitoInvio { FATTO, OCCUPATA, MISURE, CRC, RIFIUTATA, RICEZIONE }

    /**
     * Controlla prima di trasmettere se il modulo e libero. `null` se si puo
     * procedere, altrimenti il motivo. Se il modulo non e fermo lo si
     * interroga ancora fino a sei volte, con `attesa(400)` fra una domanda e
     * l'altra: se le righe cambiano sta ricevendo.
     */
    fun pronta(app: (ByteArray) -> String?, attesa: (Int) -> Unit): EsitoInvio? {
        val r = app(byteArrayOf('S'.code.toByte())) ?: return EsitoInvio.RIFIUTATA
        val s = leggiStato(r) ?: return null
        if (s.stato == "IDLE") return null
        if (s.stato == "") return EsitoInvio.OCCUPATA
        val riga0 = s.righe
        repeat(6) {
            attesa(400)
            val r2 = app(byteArrayOf('S'.code.toByte())) ?: return EsitoInvio.RIFIUTATA
            val s2 = leggiStato(r2) ?: return null
            if (s2.stato == "IDLE") return null
            if (s2.stato == "") return EsitoInvio.OCCUPATA
            if (s2.righe != riga0) return EsitoInvio.RICEZIONE
        }
        return null
    }

    fun invia(app: (ByteArray) -> String?, file: ByteArray,
              avanzamento: ((Int) -> Unit)? = null): Pair<EsitoInvio, String> {
        val misure = misure(file) ?: throw IllegalArgumentException("file della foto non valido")
        require(file.size == misuraFile(misure.first, misure.second)) { "file della foto non valido" }
        var r = app(ByteArray(1 + TESTA_UTILE).also {
            it[0] = 'O'.code.toByte(); file.copyInto(it, 1, 0, TESTA_UTILE)
        })
        if (r == null || !r.startsWith("")) return Pair(inviaErrore(r), r ?: "")
        // l'immagine a pezzi: ogni risposta deve confermare fin dove e arrivata
        var da = TESTA
        var ultimo = -1
        while (da < file.size) {
            val n = min(BLOCCO_TX, file.size - da)
            val comando = ByteArray(5 + n)
            comando[0] = 'W'.code.toByte()
            put32(comando, 1, da.toLong())
            file.copyInto(comando, 5, da, da + n)
            r = app(comando)
            val p = (r ?: "").split(*charArrayOf()).filter { it.isNotEmpty() }
            if (p.size < 2 || p[0] != "" || p[1].toLongOrNull() != (da + n).toLong())
                return Pair(inviaErrore(r), r ?: "")
            da += n
            val pct = (da - TESTA) * 100 / (file.size - TESTA)
            if (pct != ultimo) { ultimo = pct; avanzamento?.invoke(pct) }
        }
        val crc = crc32(file, TESTA, file.size - TESTA)
        val z = app(ByteArray(7).also {
            it[0] = 'E'.code.toByte(); put16(it, 1, misure.second); put32(it, 3, crc)
        })
        return if (z != null && z.startsWith("")) Pair(EsitoInvio.FATTO, z) else Pair(inviaErrore(z), z ?: "")
    }

    private fun inviaErrore(r: String?): EsitoInvio = when {
        r == null -> EsitoInvio.RIFIUTATA
        r.startsWith("ERR BUSY") -> EsitoInvio.OCCUPATA
        r.startsWith("ERR SIZE") -> EsitoInvio.MISURE
        r.startsWith("") -> EsitoInvio.CRC
        else -> EsitoInvio.RIFIUTATA
    }

    /**
     * Scarica il file di una foto dal modulo a pezzi col comando `R` (un byte
     * `R`, l'offset a 4 byte e quanti byte a 1 byte). La risposta buona e un
     * byte 6 seguito da esattamente i byte chiesti. Prima si leggono i primi
     * `testa` byte; `quanto` ne ricava la lunghezza del file, poi si legge il
     * resto. Se il primissimo pezzo non va si torna `null`, un errore piu
     * avanti invece e un'eccezione.
     */
    fun leggiConR(app: (ByteArray) -> ByteArray?, testa: Int, quanto: (ByteArray) -> Int,
                  avanzamento: ((Int) -> Unit)? = null, blocco: Int = BLOCCO_R): ByteArray? {
        val pezzo = blocco.coerceIn(1, 255)
        val fuori = ByteArrayOutputStream(misuraFile(LARGHEZZA_MASSIMA, ALTEZZA_MASSIMA))
        fun parte(da: Int, q: Int, primo: Boolean): Boolean {
            val risposta = app(ByteArray(6).also {
                it[0] = 'R'.code.toByte(); put32(it, 1, da.toLong()); it[5] = q.toByte()
            })
            if (risposta == null || risposta.isEmpty() || risposta[0] != 6.toByte() ||
                risposta.size != q + 1) {
                if (primo) return false
                throw IllegalStateException("SSTV picture read stopped at $da: " +
                    (risposta?.toString(Charsets.US_ASCII)?.trim() ?: "no answer"))
            }
            fuori.write(risposta, 1, q)
            return true
        }
        var da = 0
        while (da < testa) {
            if (!parte(da, minOf(pezzo, testa - da), da == 0)) return null
            da += pezzo
        }
        val finta = fuori.toByteArray()
        val lunghezza = maxOf(testa, quanto(finta))
        if (lunghezza <= testa) return fuori.toByteArray()
        var ultimo = -1
        var z = testa
        while (z < lunghezza) {
            parte(z, minOf(pezzo, lunghezza - z), false)
            val pct = (z - testa) * 100 / (lunghezza - testa)
            if (pct != ultimo) { ultimo = pct; avanzamento?.invoke(pct) }
            z += pezzo
        }
        return fuori.toByteArray()
    }

    /** Lo stato che il modulo dice di avere. */
    class StatoModulo(val stato: String, val hold: Boolean, val w: Int,
                      val righe: Int, val numero: Int, val rd: Int)

    fun leggiStato(risposta: String?): StatoModulo? {
        if (risposta == null || !risposta.startsWith("")) return null
        val campi = HashMap<String, String>()
        for (tok in risposta.split(*charArrayOf()).filter { it.isNotEmpty() }) {
            val i = tok.indexOf('=')
            if (i > 0) campi[tok.substring(0, i)] = tok.substring(i + 1)
        }
        fun n(k: String) = campi[k]?.toIntOrNull() ?: 0
        // senza un valore positivo si usa il blocco di default
        val rd = n(""); return StatoModulo(campi["state"] ?: "?",
            n("hold") == 1, n(""), n(""),
            n(""), rd.takeIf { it > 0 } ?: BLOCCO_R)
    }

    /** Interrompe quello che il modulo sta facendo (comando `X`). */
    fun interrompi(app: (ByteArray) -> String?): Boolean {
        val r = app(byteArrayOf('X'.code.toByte()))
        return r != null && r.startsWith("")
    }
}
