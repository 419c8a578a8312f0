/*
 * Replays a file's bytes to a Ricevitore on a daemon thread, in chunks with a fixed pause between
 * them, to simulate a live source. Lines that start with the marker are consumed as delays instead
 * of being forwarded. gira controls the replay loop, while aperta reports accesa, so the source
 * stays open after the data runs out until ferma is called.
 */
package com.lorlalio.ijvdisplay.ingresso

import java.io.File

/**
 * Sorgente DEMO: rimanda il contenuto di un file a blocchi, con una pausa
 * tra un blocco e l'altro. Una riga `#DEMO wait=N` fa attendere N ms.
 */
class DemoSorgente(
    private val file: File,
    /** Dimensione massima di un blocco, in byte. */
    private val pezzo: Int = 512,
    /** Pausa tra un blocco e l'altro, in ms. */
    private val passoMs: Long = 15L,
    override val nome: String = "DEMO",
) : Sorgente {

    @Volatile private var gira = false
    @Volatile private var accesa = false
    private var filo: Thread? = null

    override val aperta: Boolean get() = accesa

    override fun avvia(ricevuti: Ricevitore) {
        val dati = try {
            file.readBytes()
        } catch (e: Exception) {
            ricevuti.onStato(StatoSorgente.ERRORE, "DEMO: ${e.message}")
            return
        }
        gira = true
        accesa = true
        ricevuti.onStato(StatoSorgente.APERTA, "DEMO ${file.name}")
        filo = Thread({
            var i = 0
            val marcatore = "#DEMO wait=".toByteArray(Charsets.US_ASCII)
            while (gira && i < dati.size) {
                // Marcatore `#DEMO wait=` a inizio riga: pausa invece di dati.
                val inizioRiga = i == 0 || dati[i - 1] == '\n'.code.toByte()
                if (inizioRiga && inizia(dati, i, marcatore)) {
                    // legge la durata (cifre fino a \n) e aspetta
                    i += marcatore.size
                    // Only digit bytes count toward the delay, and other bytes before the newline
                    // are skipped. For example, "#DEMO wait=2x5\n" waits 25 ms, and a marker with
                    // no digits waits 0 ms.
                    var ms = 0L
                    while (i < dati.size && dati[i] != '\n'.code.toByte()) {
                        val c = dati[i] - '0'.code.toByte()
                        if (c in 0..9) ms = ms * 10 + c
                        i++
                    }
                    try { Thread.sleep(ms) } catch (e: InterruptedException) { break }
                    // If the marker is on the last line with no trailing newline, i moves past
                    // dati.size and the loop ends.
                    i++ // salta il \n
                    continue
                }
                // With pezzo 512 and i=0, if byte 100 is a newline followed by the marker, the
                // chunk ends at that newline and is 101 bytes long.
                val fine = minOf(dati.size, i + pezzo).let { f ->
                    // Il blocco si ferma prima di un marcatore a inizio riga,
                    // così il marcatore viene letto intero.
                    (i + 1 until f).firstOrNull { dati[it - 1] == '\n'.code.toByte() && inizia(dati, it, marcatore) } ?: f
                }
                // Each call sends a fresh copy, so the receiver may keep the array.
                ricevuti.onByte(dati.copyOfRange(i, fine), fine - i)
                i = fine
                try { Thread.sleep(passoMs) } catch (e: InterruptedException) { break }
            }
            gira = false
            // A fine file non si segnala CHIUSA.
        }, "demo").apply { isDaemon = true; start() }
    }

    private fun inizia(d: ByteArray, at: Int, m: ByteArray): Boolean {
        // The bounds check comes first, so a marker cut off by the end of the data never matches.
        if (at + m.size > d.size) return false
        for (j in m.indices) if (d[at + j] != m[j]) return false
        return true
    }

    override fun ferma() {
        gira = false
        accesa = false
        filo?.interrupt()
        filo = null
    }

    override fun scrivi(dati: ByteArray): Boolean = true // DEMO accetta e scarta
}
