/*
 * Stand-in for the IJV V6 radio on the USB cable (CDC-ACM 1209:5740), used by the start command
 * and tests under Robolectric with OmbraUsbRadio as the connection's shadow. attacca plugs it into
 * ShadowUsbManager; the app's UsbSorgente then opens it through a real UsbDeviceConnection. It
 * passes data lines on to the app, answers `?TRACK` and `!TX` text lines, and answers the framed
 * V6 commands (A5 5A requests, 5A A5 replies, CRC-32) from an in-memory 4 MiB flash: position
 * text at 0x1B0, file directory at 0x13000, module list at 0x60000, files from 0x64000. The SSTV
 * module (67) keeps one photo in the emulator file form.
 */
package com.lorlalio.ijvdisplay.controfigure

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.time.Instant
import java.time.ZoneOffset
import java.util.zip.CRC32
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbManager

class RadioFinta private constructor(val dispositivo: UsbDevice, private val manager: ShadowUsbManager) {

    private val flash = ByteArray(4 shl 20) { -1 }
    /** Files by name (owner shl 8 or number): start and length in [flash]. */
    private val file = LinkedHashMap<Int, IntArray>()
    private var libero = ZONA
    private val pagine = HashMap<Int, ByteArray>()
    private var scritto = false
    private var entrata = ByteArray(0)
    private val uscita = Object()
    private var verso = ByteArray(0)
    private val righe = ArrayList<String>()
    @Volatile var staccata = false
        private set

    /** The INFO value: format, services, tables, then flags (bit 7 data link, bit 6 UID). */
    @Volatile var info = 0xC0_02_17_06L
    @Volatile var uid = "IJV-V6-FINTA".toByteArray()
    /** The SSTV module's photo (emulator file), null when empty. */
    @Volatile var foto: ByteArray? = fotoSstv(64, 48)
    private var fotoNuova: ByteArray? = null
    /** File pieces (0x15) written into the flash so far. */
    @Volatile var pezziScritti = 0
        private set

    init {
        for ((i, m) in intArrayOf(67, 68, 76).withIndex()) descrittore(ELENCO + i * 128, 1, m, 0, 0, 0)
        mettiPercorso(
            recordPercorso(45.0, 9.0, 120, ORA, true),
            recordPercorso(45.001, 9.001, 125, ORA + 60_000, false),
            recordPercorso(45.003, 9.004, 131, ORA + 120_000, true),
        )
        metti(68, 0, cartaFax(1, 40))
    }

    // ---- accessors and setters ----

    fun leggiFlash(addr: Int, n: Int): ByteArray = synchronized(this) { flash.copyOfRange(addr, addr + n) }
    fun posizioneScritta(): String = String(leggiFlash(0x1B0, 18), Charsets.ISO_8859_1)
    fun fileDi(proprietario: Int, numero: Int): ByteArray? = synchronized(this) {
        file[nome(proprietario, numero)]?.let { flash.copyOfRange(it[0], it[0] + it[1]) }
    }
    fun ricevute(): List<String> = synchronized(righe) { righe.toList() }

    /** Puts a file of exactly [contenuto] into the flash, replacing one of the same name. */
    @Synchronized fun metti(proprietario: Int, numero: Int, contenuto: ByteArray) {
        file.remove(nome(proprietario, numero)); scriviDir()
        crea(nome(proprietario, numero), contenuto.size)
        contenuto.copyInto(flash, file.getValue(nome(proprietario, numero))[0])
    }

    /** The track file (owner 0xFFFE, number 3): 2048 records, the unused ones 0xFF. */
    fun mettiPercorso(vararg record: ByteArray) =
        metti(0xFFFE, 3, ByteArray(2048 * 16) { -1 }.also { f -> record.forEachIndexed { i, r -> r.copyInto(f, i * 16) } })

    // ---- the cable ----

    /** Data the radio received: passed on to the app. */
    fun invia(testo: String) = inviaFile(testo.toByteArray(Charsets.ISO_8859_1))
    fun inviaFile(dati: ByteArray) = manda(dati)

    /** The radio is unplugged: transfers fail from now on. */
    fun scollega() {
        staccata = true
        synchronized(uscita) { uscita.notifyAll() }
        manager.removeUsbDevice(dispositivo)
    }

    private fun manda(b: ByteArray) = synchronized(uscita) { verso += b; uscita.notifyAll() }

    /** Bulk IN: bytes for the app within [timeout] ms (0 waits for ever), -1 on timeout. */
    internal fun versoApp(dest: ByteArray, da: Int, max: Int, timeout: Int): Int = synchronized(uscita) {
        val fine = System.currentTimeMillis() + timeout
        while (verso.isEmpty() && !staccata) {
            val manca = fine - System.currentTimeMillis()
            if (timeout > 0 && manca <= 0) return -1
            uscita.wait(if (timeout > 0) manca else 0)
        }
        if (staccata) return -1
        val n = minOf(max, verso.size)
        verso.copyInto(dest, da, 0, n)
        verso = verso.copyOfRange(n, verso.size)
        n
    }

    /** Bulk OUT: frames and text lines from the app. */
    @Synchronized internal fun dallApp(b: ByteArray, da: Int, n: Int): Int {
        if (staccata) return -1
        entrata += b.copyOfRange(da, da + n)
        while (entrata.isNotEmpty()) {
            if (entrata[0] == A5) {
                if (entrata.size < 2) break
                if (entrata[1] != 0x5A.toByte()) { entrata = entrata.copyOfRange(1, entrata.size); continue }
                if (entrata.size < 10) break
                val l = u16(entrata, 8)
                if (entrata.size < 14 + l) break
                val f = entrata.copyOfRange(0, 14 + l)
                entrata = entrata.copyOfRange(14 + l, entrata.size)
                val seq = f[3].toInt() and 0xFF
                if (crc(f, 2, 8 + l) != u32(f, 10 + l)) rispondi(seq, 1)
                else try {
                    comando(f[2].toInt() and 0xFF, seq, u32(f, 4).toInt(), f.copyOfRange(10, 10 + l))
                } catch (e: RuntimeException) { rispondi(seq, RIFIUTATA) }
            } else {
                val i = entrata.indexOfFirst { it == 13.toByte() || it == 10.toByte() || it == A5 }
                if (i < 0) break
                val riga = String(entrata, 0, i, Charsets.ISO_8859_1)
                entrata = entrata.copyOfRange(if (entrata[i] == A5) i else i + 1, entrata.size)
                if (riga.isNotEmpty()) riga(riga)
            }
        }
        return n
    }

    private fun riga(riga: String) {
        synchronized(righe) { righe += riga }
        when {
            riga == "?TRACK" -> manda(righeTrack().toByteArray(Charsets.US_ASCII))
            riga.startsWith("!TX") -> manda("!TX OK\r\n".toByteArray(Charsets.US_ASCII))
        }
    }

    /** The track file as TRACK lines: status, then a dump of its segments and points. */
    private fun righeTrack(): String {
        val f = fileDi(0xFFFE, 3) ?: ByteArray(0)
        val s = StringBuilder("#IJV TRACK dump\r\n")
        var n = 0
        var punti = 0
        for (p in 0..f.size - 16 step 16) {
            if (f[p + 15] == (-1).toByte()) break
            n++
            if (f[p + 15] != 0x5A.toByte()) continue
            if (punti++ == 0 || f[p + 14].toInt() and 1 != 0) s.append("#IJV TRACK seg\r\n")
            val t = u32(f, p + 8)
            s.append("#IJV TRACK pt lat=%.6f lon=%.6f alt=%d t=%04d-%02d-%02dT%02d:%02d:%02dZ\r\n".format(
                java.util.Locale.US, u32(f, p).toInt() / 1e6, u32(f, p + 4).toInt() / 1e6,
                ((f[p + 12].toInt() and 0xFF) or (f[p + 13].toInt() shl 8)).toShort().toInt(),
                (t shr 26) + 2000, (t shr 22) and 15, (t shr 17) and 31, (t shr 12) and 31, (t shr 6) and 63, t and 63))
        }
        return "#IJV TRACK n=$n rec=0\r\n" + s.append("#IJV TRACK dump end\r\n")
    }

    // ---- V6 commands ----

    private fun comando(cmd: Int, seq: Int, a: Int, d: ByteArray) {
        when (cmd) {
            0x08 -> rispondi(seq, OK, info)
            0x09 -> rispondi(seq, if (info and 0x8000_0000L != 0L) OK else RIFIUTATA)
            // After file writes the radio restarts without answering, as LinkV6 expects.
            0x05 -> { if (!scritto) rispondi(seq, OK); scritto = false }
            0x16 -> rispondi(seq, OK)
            0x0D -> conDati(seq, uid)
            0x0A -> conDati(seq, flash.copyOfRange(a, a + u16(d, 0)))
            0x04 -> rispondi(seq, OK, crc(flash, a, u32(d, 0).toInt()))
            0x0B -> { require(d.size == 256); pagine[a] = d; rispondi(seq, OK) }
            0x0C -> {
                pagine.filterKeys { it - a in 0 until 4096 }.forEach { (p, b) -> b.copyInto(flash, p) }
                pagine.clear(); rispondi(seq, OK)
            }
            0x11 -> file[a]?.let { conDati(seq, le32(it[0].toLong()) + le32(it[1].toLong())) } ?: rispondi(seq, RIFIUTATA)
            0x14 -> fatto(seq, file[a]?.get(1) ?: crea(a, u32(d, 0).toInt()))
            0x17 -> { fatto(seq, file.remove(a)?.get(1) ?: 0); scriviDir() }
            0x0F -> {
                val f = file[a]
                if (f != null) flash.fill(-1, f[0], f[0] + f[1])
                rispondi(seq, OK, (f?.get(1) ?: 0).toLong())
            }
            0x15 -> {
                val f = file[a]; val off = u32(d, 0).toInt()
                if (f == null || off + d.size - 4 > f[1]) rispondi(seq, RIFIUTATA)
                else { d.copyInto(flash, f[0] + off, 4, d.size); scritto = true; pezziScritti++; rispondi(seq, OK) }
            }
            0x10 -> (if (a == 67) sstv(d) else null)?.let { conDati(seq, it) } ?: rispondi(seq, RIFIUTATA)
            else -> rispondi(seq, RIFIUTATA)
        }
    }

    private fun fatto(seq: Int, n: Int) { if (n != 0) scritto = true; rispondi(seq, OK, n.toLong()) }

    /** A new file of [n] bytes; its length, or 0 when the flash is full. */
    private fun crea(nome: Int, n: Int): Int {
        if (n <= 0 || libero + n > flash.size || file.size >= 32) return 0
        file[nome] = intArrayOf(libero, n)
        flash.fill(-1, libero, libero + n)
        libero += (n + 4095) / 4096 * 4096
        scriviDir()
        return n
    }

    private fun scriviDir() {
        flash.fill(-1, DIR, DIR + 4096)
        file.entries.forEachIndexed { i, (k, v) -> descrittore(DIR + i * 128, 2, k ushr 8, k and 0xFF, v[0], v[1]) }
    }

    /** A 128-byte descriptor: magic, owner or module, kind, number, start, length, CRC at 60. */
    private fun descrittore(at: Int, tipo: Int, chi: Int, numero: Int, inizio: Int, lunghezza: Int) {
        flash.fill(0, at, at + 128)
        le32(0x4446_3656L).copyInto(flash, at)
        flash[at + 4] = chi.toByte(); flash[at + 5] = (chi shr 8).toByte()
        flash[at + 6] = tipo.toByte(); flash[at + 7] = numero.toByte()
        le32(inizio.toLong()).copyInto(flash, at + 20)
        le32(lunghezza.toLong()).copyInto(flash, at + 24)
        le32(crc(flash, at, 60) xor 0xFFFF_FFFFL).copyInto(flash, at + 60)
    }

    private fun rispondi(seq: Int, esito: Int, valore: Long = 0) = manda(risposta(seq, esito, valore))

    private fun risposta(seq: Int, esito: Int, valore: Long): ByteArray {
        val r = byteArrayOf(0x5A, A5, esito.toByte(), seq.toByte()) + le32(valore)
        return r + le32(crc(r, 2, 6))
    }

    /** OK with the length, then the bytes and their CRC, in one go. */
    private fun conDati(seq: Int, b: ByteArray) = manda(risposta(seq, OK, b.size.toLong()) + b + le32(crc(b, 0, b.size)))

    /** The SSTV module's commands; null refuses. */
    private fun sstv(r: ByteArray): ByteArray? {
        val f = foto
        val testo = when (r[0].toInt().toChar()) {
            'S' -> misure(f).let { (w, h) -> "OK state=IDLE hold=0 w=$w h=$h lines=$h n=${if (f == null) 0 else 1} rd=239" }
            'R' -> {
                val da = u32(r, 1).toInt(); val q = r[5].toInt() and 0xFF
                if (f == null) "ERR EMPTY" else if (q > 239) "ERR SIZE"
                else return byteArrayOf(6) + ByteArray(q) { f.getOrElse(da + it) { -1 } }
            }
            'C' -> { foto = null; "OK" }
            'X' -> "OK"
            'O' -> misure(r.copyOfRange(1, r.size)).let { (w, h) ->
                if (w == 0 || w > 320 || h > 256) "ERR SIZE"
                else { fotoNuova = ByteArray(4096 + h * w * 3 / 2) { -1 }.also { r.copyInto(it, 0, 1, 29) }; "OK" }
            }
            'W' -> {
                val n = fotoNuova; val da = u32(r, 1).toInt(); val fine = da + r.size - 5
                if (n == null || da < 4096 || fine > n.size) "ERR SIZE" else { r.copyInto(n, da, 5, r.size); "OK $fine" }
            }
            'E' -> fotoNuova.let { n ->
                if (n != null && u32(r, 3) == crc(n, 4096, n.size - 4096)) { foto = n; fotoNuova = null; "OK" } else "ERR CRC"
            }
            else -> return null
        }
        return testo.toByteArray(Charsets.US_ASCII)
    }

    /** Width and height of a photo file, 0 to 0 when [f] is not one. */
    private fun misure(f: ByteArray?): Pair<Int, Int> =
        if (f == null || f.size < 28 || String(f, 0, 4, Charsets.ISO_8859_1) != "SSTV" || f[4] != 1.toByte()) 0 to 0
        else u16(f, 8) to u16(f, 10)

    companion object {
        /** The radio that OmbraUsbRadio connects to. */
        @Volatile var attiva: RadioFinta? = null
            private set

        private const val OK = 0
        private const val RIFIUTATA = 2
        private const val A5 = 0xA5.toByte()
        private const val DIR = 0x13000
        private const val ELENCO = 0x60000
        private const val ZONA = 0x64000
        private const val ORA = 1_780_000_000_000L

        /**
         * Plugs a radio into the USB bus: a device 1209:5740 with a CDC control interface and a
         * CDC data interface holding bulk IN 0x81 and OUT 0x02. [permesso] grants the app access.
         */
        fun attacca(ctx: Context, permesso: Boolean = true): RadioFinta {
            val bulk = UsbConstants.USB_ENDPOINT_XFER_BULK
            val controllo = UsbInterface(0, 0, "CDC", UsbConstants.USB_CLASS_COMM, 2, 1)
            controllo.setEndpoints(arrayOf(UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 16)))
            val dati = UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
            dati.setEndpoints(arrayOf(UsbEndpoint(0x81, bulk, 64, 0), UsbEndpoint(0x02, bulk, 64, 0)))
            val conf = UsbConfiguration(1, "IJV", 0x80, 50).apply { setInterfaces(arrayOf(controllo, dati)) }
            val dev = UsbDevice.Builder("/dev/bus/usb/001/002", 0x1209, 0x5740, 2, 0, 0, "IJV", "IJV V6", "6.1",
                arrayOf(conf), "V6FINTA", false, false, false, false, false).build(IUsbSerialReader.Default())
            val manager = Shadow.extract<ShadowUsbManager>(ctx.getSystemService(Context.USB_SERVICE))
            manager.addOrUpdateUsbDevice(dev, permesso)
            return RadioFinta(dev, manager).also { attiva = it }
        }

        /** A track record: position, altitude, UTC time, bit 0 of the flags opening a segment. */
        fun recordPercorso(lat: Double, lon: Double, alt: Int, utcMs: Long, nuovoTratto: Boolean): ByteArray {
            val t = Instant.ofEpochMilli(utcMs).atZone(ZoneOffset.UTC)
            val ora = ((t.year - 2000L) shl 26) or (t.monthValue.toLong() shl 22) or (t.dayOfMonth.toLong() shl 17) or
                (t.hour.toLong() shl 12) or (t.minute.toLong() shl 6) or t.second.toLong()
            return le32(Math.round(lat * 1e6)) + le32(Math.round(lon * 1e6)) + le32(ora) +
                byteArrayOf(alt.toByte(), (alt shr 8).toByte(), if (nuovoTratto) 1 else 0, 0x5A)
        }

        /** A fax file: "WFX1", number, IOC 576, 120 LPM, then [righe] rows of stripes and control bytes. */
        fun cartaFax(numero: Int, righe: Int): ByteArray {
            val f = ByteArray(16 + righe * 114)
            "WFX1".toByteArray().copyInto(f)
            (le32(numero.toLong() or (576L shl 16)) + le32(120)).copyInto(f, 4)
            for (r in 0 until righe) for (i in 0 until 114)
                f[16 + r * 114 + i] = if (i == 113) (numero % 255).toByte() else if ((i + r / 8) % 4 == 0) -1 else 0
            return f
        }

        /** A photo in the emulator file form: 4 KiB header, then [h] rows of luma and half chroma. */
        fun fotoSstv(w: Int, h: Int): ByteArray {
            val f = ByteArray(4096 + h * w * 3 / 2) { -1 }
            "SSTV".toByteArray().copyInto(f)
            (byteArrayOf(1, 8, 1, 0) + le32((w or (h shl 16)).toLong()) + le32(h.toLong()) + le32(0)).copyInto(f, 4)
            f.fill(0, 20, 28); "R36".toByteArray().copyInto(f, 20)
            for (i in 4096 until f.size) f[i] = ((i - 4096) * 7 % 251).toByte()
            return f
        }

        private fun nome(proprietario: Int, numero: Int) = (proprietario shl 8) or numero
        private fun u16(b: ByteArray, o: Int) = (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)
        private fun u32(b: ByteArray, o: Int) = u16(b, o).toLong() or (u16(b, o + 2).toLong() shl 16)
        private fun le32(v: Long) = byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte())
        private fun crc(b: ByteArray, da: Int, n: Int) = CRC32().apply { update(b, da, n) }.value
    }
}
