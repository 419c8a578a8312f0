/*
 * Adapts a BLE serial link to the Sorgente contract. BleSeriale reports incoming byte arrays and
 * open/closed changes through two callbacks, and this class routes them. Incoming data goes to the
 * current Ricevitore or, while the command channel is open, into a queue that leggiComandi drains.
 * avvia must set the receiver before the link opens so the receiver sees APERTA, and ferma drops
 * it first, so an explicit stop reports no CHIUSA.
 */
package com.lorlalio.ijvdisplay.ingresso

import android.content.Context
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Sorgente su Bluetooth Low Energy: lega [BleSeriale] all'astrazione
 * [Sorgente]. I byte ricevuti vanno al [Ricevitore], oppure alla coda
 * comandi quando il canale comandi è aperto.
 */
class BleSorgente(ctx: Context, indirizzo: String, private val nomeApparecchio: String) : Sorgente {

    override val nome = "BT"

    @Volatile private var rx: Ricevitore? = null

    /**
     * The data callback checks the comandi flag on every packet, so switching channels takes
     * effect from the next packet. The receiver gets the whole array, with its full size as the
     * length.
     */
    private val ble = BleSeriale(
        ctx.applicationContext,
        indirizzo,
        { b ->
            if (comandi) codaComandi.offer(b)
            else rx?.onByte(b, b.size)
        },
        { aperto, motivo ->
            val r = rx
            if (aperto) {
                r?.onStato(StatoSorgente.APERTA, "Bluetooth: $nomeApparecchio")
            } else if (r != null) {
                // Clearing rx before notifying makes CHIUSA fire only once per session, because
                // later close events find rx null and are ignored.
                rx = null
                r.onStato(StatoSorgente.CHIUSA, "$motivo: $nomeApparecchio")
            }
        },
    )

    override val aperta: Boolean get() = ble.aperto

    override fun avvia(ricevuti: Ricevitore) {
        rx = ricevuti
        ble.apri()
    }

    override fun ferma() {
        rx = null
        ble.chiudi()
    }

    override fun scrivi(dati: ByteArray): Boolean {
        if (!ble.aperto) return false
        // Dal main thread la scrittura passa all'executor e si risponde subito.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Here true only means the write was queued, since the result of ble.scrivi on the
            // executor is discarded. The single writer thread keeps queued writes in call order.
            scrittore.execute { ble.scrivi(dati) }
            return true
        }
        return ble.scrivi(dati)
    }

    // --- Canale comandi -----------------------------
    @Volatile private var comandi = false
    private val codaComandi = LinkedBlockingQueue<ByteArray>()

    override fun apriComandi(): Boolean {
        if (!ble.aperto) return false
        codaComandi.clear()  // niente backlog della sessione precedente
        comandi = true
        return true
    }

    override fun leggiComandi(attesaMs: Int): ByteArray {
        // poll yields null after attesaMs with no data, so callers get an empty array, never null.
        val primo = codaComandi.poll(attesaMs.toLong(), TimeUnit.MILLISECONDS)
            ?: return ByteArray(0)
        // Unisce in un solo blocco tutto ciò che è già arrivato in coda.
        if (codaComandi.isEmpty()) return primo
        // For example, if 20-byte and 8-byte packets are waiting, the result is one 28-byte array
        // in arrival order.
        val out = ByteArrayOutputStream()
        out.write(primo)
        var d = codaComandi.poll()
        while (d != null) {
            out.write(d)
            d = codaComandi.poll()
        }
        return out.toByteArray()
    }

    override fun chiudiComandi() {
        comandi = false
        codaComandi.clear()
    }

    /** Writer dedicato: serializza le scritture senza toccare il main. */
    private val scrittore =
        Executors.newSingleThreadExecutor { r -> Thread(r, "ble-scrivi").apply { isDaemon = true } }
}
