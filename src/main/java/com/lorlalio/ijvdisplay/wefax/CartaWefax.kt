package com.lorlalio.ijvdisplay.wefax

import com.lorlalio.ijvdisplay.radio.LinkV6
import java.security.MessageDigest

/**
 * La carta WEFAX scaricata dal modulo V6.
 *
 * [scarica] prende un [LinkV6] già pronto e restituisce i dati grezzi, letti a
 * pezzi. [numero] e [conta] leggono l'intestazione e le righe, [leggi] rende i
 * punti da 1 bit in scala di grigio (il pannello [Carta] pronto da disegnare).
 *
 * Il formato: 16 byte di intestazione che cominciano con "WFX1", poi una riga
 * per blocco da 114 byte: 113 byte di punti (un bit per punto) più un byte di
 * controllo che vale il numero della carta modulo 255. La prima riga col byte di
 * controllo discordante chiude la carta.
 */
object CartaWefax {

    /** Larghezza della carta in punti. */
    const val W = 904
    /** Modulo file V6 dei dati WEFAX (FAX/WEFAX). */
    const val MODULO = 68
    /** Byte di una riga: i byte dei punti più il byte di controllo. */
    const val RIGA = 114
    /** Byte dell'intestazione. */
    const val TESTA = 16
    /** Byte dei punti in una riga (uno slot del blocco è il byte di controllo). */
    private const val PUNTI = RIGA - 1       // 113
    /** Righe chieste alla radio per ogni lettura. */
    private const val RIGHE_PEZZO = 36

    /** Una carta WEFAX già resa in grigio, pronta da scorrere. */
    class Carta(
        /** Numero della carta, dall'intestazione. */
        val numero: Int,
        /** Indice di cooperazione, dall'intestazione. */
        val ioc: Int,
        /** Righe al minuto, dall'intestazione. */
        val lpm: Int,
        /** Righe effettive della carta. */
        val righe: Int,
        /** Pixel di [W] byte per riga, dall'alto: 0 per un bit spento, 0xFF per un bit acceso. */
        val grigio: ByteArray,
    )

    /** Parola a 16 bit, byte basso per primo. */
    private fun u16(d: ByteArray, at: Int) = ((d[at + 1].toInt() and 0xFF) shl 8) or (d[at].toInt() and 0xFF)

    /**
     * Il numero della carta nell'intestazione, o null se i dati non cominciano
     * con "WFX1" o sono più corti dell'intestazione.
     */
    fun numero(dati: ByteArray): Int? {
        if (dati.size < TESTA) return null
        /**
         * The tag is checked byte by byte against the character codes of "WFX1". Data shorter than
         * TESTA never reaches this check.
         */
        for (i in 0..3) if (dati[i] != "WFX1"[i].code.toByte()) return null
        /**
         * The card number is the little-endian word at bytes 4–5. IOC sits at 6–7 and LPM at 8–9,
         * as [leggi] reads them.
         */
        return u16(dati, 4)
    }

    /** Righe utili (interpretando il control byte) e se la carta è conclusa. */
    fun conta(dati: ByteArray): Pair<Int, Boolean> {
        val n = numero(dati) ?: return Pair(0, true)
        // Example: card 300 gives control byte 45, and card 255 gives 0.
        val atteso = (n % 255).toByte()
        var righe = 0
        var at = TESTA
        // A trailing partial row is not counted and does not end the card, so a short read reports
        // the card as unfinished.
        while (at + RIGA <= dati.size) {
            // The first mismatching control byte ends the card. No row after it is counted.
            if (dati[at + PUNTI] != atteso) return Pair(righe, true)
            righe++
            at += RIGA
        }
        return Pair(righe, false)
    }

    /**
     * Legge i dati grezzi e li rende pannello di grigio pronto da scorrere, o
     * null se non hanno l'intestazione WEFAX.
     */
    fun leggi(dati: ByteArray): Carta? {
        val n = numero(dati) ?: return null
        val righe = conta(dati).first
        val g = ByteArray(righe * W)
        for (riga in 0 until righe) {
            val base = TESTA + riga * RIGA
            for (punto in 0 until W) {
                // Bits are taken least significant first: point 0 is bit 0 of the row's first
                // byte, and point 8 is bit 0 of the second byte. The 113 bytes give exactly the
                // 904 points of W.
                val alto = (dati[base + (punto shr 3)].toInt() shr (punto and 7)) and 1 != 0
                g[riga * W + punto] = if (alto) 0xFF.toByte() else 0.toByte()
            }
        }
        return Carta(n, u16(dati, 6), u16(dati, 8), righe, g)
    }

    /**
     * Impronta della carta scaricata: i primi dieci caratteri dell'hex del
     * SHA‑256 sull'intestazione e sulle prime [righe] righe.
     */
    fun impronta(dati: ByteArray, righe: Int): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Only the header and complete rows are hashed, so bytes after the card do not change the
        // print. righe must not exceed the rows present in dati.
        digest.update(dati, 0, TESTA + righe * RIGA)
        // Ten hex characters keep the first 40 bits of the digest.
        return digest.digest().joinToString("") { "%02x".format(it) }.substring(0, 10)
    }

    /**
     * Scarica i dati WEFAX dal modulo FAX, chiamando [avanzamento] con la
     * percentuale letta. Legge a pezzi finché non arriva tutto il file o finché
     * [conta] non trova la fine della carta. Restituisce i byte scaricati, o
     * null se la radio non ha il file del modulo. Gli errori del filo passano
     * al chiamante.
     */
    fun scarica(link: LinkV6, avanzamento: (Int) -> Unit): ByteArray? {
        val (dalla, lunghezza) = link.fileInfo(MODULO, 0) ?: return null
        link.apriDati((lunghezza + 4351) / 256 + 1)
        try {
            // The first chunk is the header plus 36 rows (4120 bytes), or the whole file if it is
            // smaller.
            var fatti = link.leggiDati(dalla, minOf(TESTA + RIGHE_PEZZO * RIGA, lunghezza))
            // The percentage is computed in Long so that 100·size cannot overflow Int; an empty file
            // counts as one byte long.
            avanzamento((100L * fatti.size / maxOf(lunghezza, 1)).toInt())
            // The loop stops once conta sees a bad control byte, so bytes after the card are never
            // fetched.
            while (fatti.size < lunghezza && !conta(fatti).second) {
                val resto = minOf(RIGHE_PEZZO * RIGA, lunghezza - fatti.size)
                fatti += link.leggiDati(dalla + fatti.size, resto)
                avanzamento((100L * fatti.size / lunghezza).toInt())
            }
            avanzamento(100)
            return fatti
        } finally {
            // The data channel is closed even when a read throws.
            link.chiudiDati()
        }
    }
}
