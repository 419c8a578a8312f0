/*
 * Small stand-in replacement of the usb-serial-for-android library's API used by UsbSorgente,
 * compiled into the app because the library is not on Maven Central. It keeps the library's
 * package and names but holds only what UsbSorgente calls: a probe table of vendor/product ids, a
 * prober that turns the attached devices into drivers, and a CDC-ACM driver with one port that
 * talks to the device through android.hardware.usb (SET_LINE_CODING, SET_CONTROL_LINE_STATE and
 * bulk transfers). Other chip families of the original library are not provided.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock

/** A driver for one attached device, exposing its serial ports. */
interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}

/** One serial port of a [UsbSerialDriver]. Every I/O failure is an [IOException]. */
interface UsbSerialPort {
    /** Claims the interfaces on [connection]; the port owns the connection from here on. */
    fun open(connection: UsbDeviceConnection)

    /** [stopBits] is [STOPBITS_1] or [STOPBITS_2]; [parity] is [PARITY_NONE] .. [PARITY_SPACE]. */
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

    /** Returns the bytes read into [dest], 0 when nothing arrived within [timeoutMs]. */
    fun read(dest: ByteArray, timeoutMs: Int): Int

    /** Writes all of [src] or throws, [timeoutMs] being the limit for the whole array. */
    fun write(src: ByteArray, timeoutMs: Int)

    var dtr: Boolean
    var rts: Boolean

    /** Releases the interfaces and closes the connection; a closed port can be closed again. */
    fun close()

    companion object {
        const val STOPBITS_1 = 1
        const val STOPBITS_2 = 2
        const val PARITY_NONE = 0
        const val PARITY_ODD = 1
        const val PARITY_EVEN = 2
        const val PARITY_MARK = 3
        const val PARITY_SPACE = 4
    }
}

/** Maps vendor/product id pairs to the driver class built for them. */
class ProbeTable {
    private val prodotti = LinkedHashMap<Pair<Int, Int>, Class<out UsbSerialDriver>>()

    fun addProduct(
        vendorId: Int,
        productId: Int,
        driverClass: Class<out UsbSerialDriver>,
    ): ProbeTable {
        prodotti[vendorId to productId] = driverClass
        return this
    }

    fun findDriver(vendorId: Int, productId: Int): Class<out UsbSerialDriver>? =
        prodotti[vendorId to productId]
}

/** Builds drivers for the attached devices listed in a [ProbeTable]. */
class UsbSerialProber(private val tabella: ProbeTable) {

    /** Drivers for the attached devices found in the table, ordered by device name. */
    fun findAllDrivers(manager: UsbManager): List<UsbSerialDriver> =
        manager.deviceList.orEmpty().values
            .sortedBy { it.deviceName }
            .mapNotNull { probeDevice(it) }

    /**
     * The driver class is built through its (UsbDevice) constructor; a class without one, or
     * whose constructor throws, gives null.
     */
    fun probeDevice(device: UsbDevice): UsbSerialDriver? {
        val classe = tabella.findDriver(device.vendorId, device.productId) ?: return null
        return try {
            classe.getConstructor(UsbDevice::class.java).newInstance(device)
        } catch (e: ReflectiveOperationException) {
            null
        }
    }

    companion object {
        /** Empty here: this stand-in knows no chips until the caller adds them. */
        @JvmStatic
        fun getDefaultProbeTable(): ProbeTable = ProbeTable()
    }
}

/** USB CDC-ACM (communications device class, abstract control model) driver with one port. */
class CdcAcmSerialDriver(override val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(CdcAcmPort(device))
}

private class CdcAcmPort(private val device: UsbDevice) : UsbSerialPort {

    @Volatile private var connessione: UsbDeviceConnection? = null
    private val reclamate = ArrayList<UsbInterface>()
    private lateinit var ingresso: UsbEndpoint
    private lateinit var uscita: UsbEndpoint

    /** wIndex of the class requests: the number of the control interface. */
    private var indiceControllo = 0

    @Volatile private var statoDtr = false
    @Volatile private var statoRts = false

    /**
     * Transfers hold the read lock and close takes the write lock, so the connection is not
     * closed under a transfer that is still running on another thread.
     */
    private val guardia = ReentrantReadWriteLock()

    override fun open(connection: UsbDeviceConnection) {
        if (connessione != null) throw IOException("Port already open")
        try {
            val interfacce = (0 until device.interfaceCount).map { device.getInterface(it) }
            val controllo = interfacce.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM }
            // The data interface is the CDC data class one with both bulk endpoints, else any
            // interface with both, else the bulk IN and OUT are taken from whichever interfaces
            // hold them.
            val dati = interfacce.firstOrNull {
                it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA && bulk(it, IN) != null && bulk(it, OUT) != null
            } ?: interfacce.firstOrNull { bulk(it, IN) != null && bulk(it, OUT) != null }
            val conIn = dati ?: interfacce.firstOrNull { bulk(it, IN) != null }
            val conOut = dati ?: interfacce.firstOrNull { bulk(it, OUT) != null }
            if (conIn == null || conOut == null) throw IOException("No bulk IN and OUT endpoints")

            for (intf in listOfNotNull(controllo, conIn, conOut).distinct()) {
                if (!connection.claimInterface(intf, true)) {
                    throw IOException("Could not claim USB interface ${intf.id}")
                }
                reclamate += intf
            }
            ingresso = bulk(conIn, IN)!!
            uscita = bulk(conOut, OUT)!!
            indiceControllo = (controllo ?: conIn).id
            connessione = connection
        } catch (e: Exception) {
            rilasciaInterfacce(connection)
            try { connection.close() } catch (_: Exception) {}
            throw if (e is IOException) e else IOException("USB open failed: ${e.message}", e)
        }
    }

    override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
        require(baudRate > 0) { "Invalid baud rate $baudRate" }
        require(dataBits in 5..8) { "Invalid data bits $dataBits" }
        require(parity in UsbSerialPort.PARITY_NONE..UsbSerialPort.PARITY_SPACE) { "Invalid parity $parity" }
        // bCharFormat: 0 is one stop bit, 2 is two.
        val formato = when (stopBits) {
            UsbSerialPort.STOPBITS_1 -> 0
            UsbSerialPort.STOPBITS_2 -> 2
            else -> throw IllegalArgumentException("Invalid stop bits $stopBits")
        }
        val codifica = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(baudRate).put(formato.toByte()).put(parity.toByte()).put(dataBits.toByte())
            .array()
        richiesta(SET_LINE_CODING, 0, codifica, "SET_LINE_CODING")
    }

    override var dtr: Boolean
        get() = statoDtr
        set(v) { statoDtr = v; inviaLinee() }

    override var rts: Boolean
        get() = statoRts
        set(v) { statoRts = v; inviaLinee() }

    private fun inviaLinee() {
        val valore = (if (statoDtr) 1 else 0) or (if (statoRts) 2 else 0)
        richiesta(SET_CONTROL_LINE_STATE, valore, null, "SET_CONTROL_LINE_STATE")
    }

    private fun richiesta(codice: Int, valore: Int, dati: ByteArray?, nome: String) {
        val esito = trasferimento { c ->
            c.controlTransfer(TIPO_CLASSE_USCITA, codice, valore, indiceControllo, dati, dati?.size ?: 0, 5000)
        }
        if (esito < 0) throw IOException("$nome failed")
    }

    override fun read(dest: ByteArray, timeoutMs: Int): Int {
        if (dest.isEmpty()) return 0
        val n = trasferimento { c -> c.bulkTransfer(ingresso, dest, dest.size, timeoutMs) }
        if (n >= 0) return n
        // A negative result is both a timeout and an error. The device is asked for its status:
        // when that fails too, it has been detached.
        if (connessione == null) throw IOException("Port closed")
        val stato = ByteArray(2)
        val presente = trasferimento { c ->
            c.controlTransfer(GET_STATUS_TIPO, GET_STATUS, 0, 0, stato, stato.size, 200)
        }
        if (presente < 0) throw IOException("USB device gone")
        return 0
    }

    override fun write(src: ByteArray, timeoutMs: Int) {
        val fine = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs.toLong())
        var fatto = 0
        while (fatto < src.size) {
            // With timeoutMs 0 each transfer waits without limit, as bulkTransfer does.
            val resto = if (timeoutMs <= 0) 0 else TimeUnit.NANOSECONDS.toMillis(fine - System.nanoTime()).toInt()
            if (timeoutMs > 0 && resto <= 0) throw IOException("USB write timeout after $fatto of ${src.size} bytes")
            val quanti = minOf(src.size - fatto, MAX_TRASFERIMENTO)
            val n = trasferimento { c -> c.bulkTransfer(uscita, src, fatto, quanti, resto) }
            if (n <= 0) throw IOException("USB write failed after $fatto of ${src.size} bytes")
            fatto += n
        }
    }

    /** Runs [azione] on the open connection; throws if the port is closed. */
    private inline fun trasferimento(azione: (UsbDeviceConnection) -> Int): Int {
        val lettura = guardia.readLock()
        lettura.lock()
        try {
            val c = connessione ?: throw IOException("Port closed")
            return azione(c)
        } finally {
            lettura.unlock()
        }
    }

    override fun close() {
        val c = connessione ?: return
        connessione = null
        // Releasing the interfaces first lets a blocked transfer end; the connection itself is
        // closed once running transfers are over, or after two seconds at most.
        rilasciaInterfacce(c)
        val scrittura = guardia.writeLock()
        val preso = try {
            scrittura.tryLock(2, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            false
        }
        try {
            c.close()
        } catch (_: Exception) {
        } finally {
            if (preso) scrittura.unlock()
        }
    }

    private fun rilasciaInterfacce(c: UsbDeviceConnection) {
        for (intf in reclamate) {
            try { c.releaseInterface(intf) } catch (_: Exception) {}
        }
        reclamate.clear()
    }

    private fun bulk(intf: UsbInterface, direzione: Int): UsbEndpoint? =
        (0 until intf.endpointCount).map { intf.getEndpoint(it) }.firstOrNull {
            it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == direzione
        }

    private companion object {
        const val IN = UsbConstants.USB_DIR_IN
        const val OUT = UsbConstants.USB_DIR_OUT
        const val TIPO_CLASSE_USCITA = 0x21
        const val SET_LINE_CODING = 0x20
        const val SET_CONTROL_LINE_STATE = 0x22
        const val GET_STATUS_TIPO = 0x80
        const val GET_STATUS = 0x00
        /** Transfers above 16 KiB are cut before API 28. */
        const val MAX_TRASFERIMENTO = 16384
    }
}
