/*
 * Finds the first USB-serial chip the prober recognises, asks Android for access when the app
 * lacks it, then opens the port and streams its bytes on a daemon thread. avvia must run first,
 * because apri and the permission receiver both need the stored Ricevitore. When access is
 * granted, the broadcast receiver finishes the open. Between apriComandi and chiudiComandi, the
 * reader thread sends each chunk to a queue that leggiComandi drains, and the receiver gets
 * nothing. porta, ascolta and comandi are shared between callers and the reader thread.
 */
package com.lorlalio.ijvdisplay.ingresso

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbManager
import android.os.Build
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Sorgente dati sul cavo USB della radio.
 */
class UsbSorgente(
    ctx: Context,
    private val baud: Int = 38_400,
) : Sorgente {

    override val nome = "USB"

    private val contesto = ctx.applicationContext
    private val manager = contesto.getSystemService(Context.USB_SERVICE) as UsbManager

    @Volatile private var porta: UsbSerialPort? = null
    @Volatile private var ascolta = false
    private var lettore: Thread? = null
    private var ricevitore: Ricevitore? = null
    private var ricevitorePermesso: BroadcastReceiver? = null

    /**
     * Finché è vero, i byte letti dalla porta vanno nella coda dei comandi
     * invece che al ricevitore.
     */
    @Volatile private var comandi = false
    private val codaComandi = LinkedBlockingQueue<ByteArray>()

    override val aperta get() = porta != null

    /**
     * The default probe table plus two extra vendor/product pairs that are bound to the CDC-ACM
     * driver. It is built once, on first use.
     */
    private val cercatore by lazy {
        val tabella = UsbSerialProber.getDefaultProbeTable()
        tabella.addProduct(0x1209, 0x5740, CdcAcmSerialDriver::class.java)
        tabella.addProduct(0x1209, 0x5741, CdcAcmSerialDriver::class.java)
        UsbSerialProber(tabella)
    }

    /** Vero se c'è almeno un chip riconosciuto. */
    fun radioAttaccata(): Boolean = primoDriver() != null

    /**
     * Each call probes the bus again, and only the first driver found is used.
     */
    private fun primoDriver() = cercatore.findAllDrivers(manager).firstOrNull()

    override fun avvia(ricevuti: Ricevitore) {
        ricevitore = ricevuti
        val driver = primoDriver()
        if (driver == null) {
            ricevuti.onStato(StatoSorgente.ERRORE, "No radio on the USB cable")
            return
        }
        // Opening continues later in the broadcast receiver, and only if the user grants access.
        if (!manager.hasPermission(driver.device)) {
            chiediPermesso(driver)
            ricevuti.onStato(StatoSorgente.IN_ATTESA_PERMESSO, "Allow USB access to the radio")
            return
        }
        apri(driver)
    }

    private fun chiediPermesso(driver: UsbSerialDriver) {
        // Only one receiver is ever registered, and repeated requests reuse it; ferma unregisters
        // it.
        if (ricevitorePermesso == null) {
            val r = object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    if (i.action != AZIONE_PERMESSO) return
                    // The receiver probes again instead of reusing the captured driver, and it
                    // asks the manager for permission rather than reading the intent.
                    val driver = primoDriver()
                    val ric = ricevitore ?: return
                    if (driver != null && manager.hasPermission(driver.device)) {
                        apri(driver)
                    } else {
                        ric.onStato(StatoSorgente.ERRORE, "USB access denied")
                    }
                }
            }
            val filtro = IntentFilter(AZIONE_PERMESSO)
            if (Build.VERSION.SDK_INT >= 33) {
                contesto.registerReceiver(r, filtro, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                contesto.registerReceiver(r, filtro)
            }
            ricevitorePermesso = r
        }
        // The explicit package keeps the broadcast inside this app. With request code 0 and
        // FLAG_UPDATE_CURRENT, each request reuses the same PendingIntent.
        val sigillo = PendingIntent.getBroadcast(
            contesto, 0,
            Intent(AZIONE_PERMESSO).setPackage(contesto.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        manager.requestPermission(driver.device, sigillo)
    }

    private fun apri(driver: UsbSerialDriver) {
        val ric = ricevitore ?: return
        // A second call, for example a late permission broadcast, leaves an already open port
        // alone.
        if (porta != null) return
        try {
            val conn = manager.openDevice(driver.device)
            if (conn == null) {
                ric.onStato(StatoSorgente.ERRORE, "USB cable does not open")
                return
            }
            val p = driver.ports.first()
            p.open(conn)
            p.setParameters(baud, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            // The lines are set before porta is published, so scrivi cannot run on a
            // half-configured port.
            lineeAscolto(p)
            porta = p
            ascolta = true

            // The 200 ms read timeout makes the loop check ascolta again at least that often.
            // onByte gets the reused buffer and n. Queued chunks are copied because they outlive
            // this iteration.
            lettore = Thread {
                val buf = ByteArray(1024)
                while (ascolta) {
                    try {
                        val n = p.read(buf, 200)
                        if (n > 0) {
                            if (comandi) codaComandi.offer(buf.copyOf(n))
                            else ric.onByte(buf, n)
                        }
                    } catch (e: Exception) {
                        // When ascolta is already false, the exception comes from our own close,
                        // so no disconnect is reported.
                        if (ascolta) {
                            chiudiPorta()
                            ric.onStato(StatoSorgente.CHIUSA, "USB disconnected")
                        }
                        break
                    }
                }
            }.apply { isDaemon = true; name = "radio-usb"; start() }

            ric.onStato(
                StatoSorgente.APERTA,
                "%04X:%04X %d baud".format(driver.device.vendorId, driver.device.productId, baud)
            )
        } catch (e: Exception) {
            // A port opened but not yet published is closed here, with its connection.
            if (porta == null) try { driver.ports.first().close() } catch (_: Exception) {}
            // This also clears ascolta, so a reader thread that has already started stops at its
            // next check.
            chiudiPorta()
            ric.onStato(StatoSorgente.ERRORE, "USB: ${e.message}")
        }
    }

    override fun scrivi(dati: ByteArray): Boolean {
        val p = porta ?: return false
        return try {
            // The write times out after 500 ms. Any failure returns false and leaves the port
            // open.
            p.write(dati, 500); true
        } catch (e: Exception) {
            false
        }
    }

    /** Linee in ascolto: DTR alto, RTS basso. */
    private fun lineeAscolto(p: UsbSerialPort) {
        try { p.dtr = true } catch (_: Exception) {}
        try { p.rts = false } catch (_: Exception) {}
    }

    override fun apriComandi(): Boolean {
        val p = porta ?: return false
        // The switch happens before the lines change, so the reply goes to the queue. Clearing the
        // queue after the 120 ms pause drops bytes that arrived during the change.
        comandi = true
        // Entrambe le linee basse, poi una breve pausa prima di svuotare la coda.
        try { p.dtr = false } catch (_: Exception) {}
        try { p.rts = false } catch (_: Exception) {}
        try { Thread.sleep(120) } catch (_: InterruptedException) {}
        codaComandi.clear()
        return true
    }

    /**
     * The method waits up to attesaMs for the first chunk, then takes whatever is already queued
     * without waiting. For example, queued chunks of 3 and 5 bytes come back as 8 bytes. A timeout
     * or an interrupt returns an empty array.
     */
    override fun leggiComandi(attesaMs: Int): ByteArray {
        val primo = try {
            codaComandi.poll(attesaMs.toLong(), TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            null
        } ?: return ByteArray(0)
        if (codaComandi.isEmpty()) return primo
        val out = ByteArrayOutputStream()
        out.write(primo)
        var b: ByteArray? = codaComandi.poll()
        while (b != null) {
            out.write(b)
            b = codaComandi.poll()
        }
        return out.toByteArray()
    }

    override fun chiudiComandi() {
        // DTR goes back high and RTS low, as after opening, before the reader thread returns to
        // the receiver.
        porta?.let { lineeAscolto(it) }
        codaComandi.clear()
        comandi = false
    }

    private fun chiudiPorta() {
        // ascolta is cleared before close, so the reader's failing read is treated as deliberate.
        ascolta = false
        try { porta?.close() } catch (_: Exception) {}
        porta = null
    }

    override fun ferma() {
        // This is checked before closing, so CHIUSA is reported only when a port was really open.
        val eraAperta = porta != null
        chiudiPorta()
        // The interrupt means the thread leaves its loop at the next ascolta check.
        try { lettore?.interrupt() } catch (_: Exception) {}
        lettore = null
        ricevitorePermesso?.let { try { contesto.unregisterReceiver(it) } catch (_: Exception) {} }
        ricevitorePermesso = null
        if (eraAperta) ricevitore?.onStato(StatoSorgente.CHIUSA, "USB closed")
    }

    companion object {
        private const val AZIONE_PERMESSO = "com.lorlalio.ijvdisplay.PERMESSO_USB"
    }
}
