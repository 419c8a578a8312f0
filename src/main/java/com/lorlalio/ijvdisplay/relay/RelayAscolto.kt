/*
 * Keeps a relay session alive in a background thread and retries after each failure while gira is
 * true. Each session opens TCP, reads an 8-byte SYN, answers with ack() and reads a 24-byte CON
 * reply. It then sends SYNUDP from a new UDP socket to the server's IP at the granted port. Two
 * daemon threads read UDP packets, which go to suPacchetto, and drain TCP text, while the session
 * thread sends STS every second and checks on both readers. Any failure closes both sockets and
 * the outer loop reconnects.
 */
package com.lorlalio.ijvdisplay.relay

import java.io.IOException
import java.io.InputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Ricevitore TCP+UDP del relay.
 *  TCP -> sessione testo (SYN/ACK/CON, STS ogni secondo)
 *  UDP -> pacchetti dati, passati a suPacchetto
 *
 * La risposta CON contiene la porta UDP (caratteri 7..10) e il codice di
 * accesso (caratteri 11..14). Ogni 15s si ripete SYNUDP verso il server.
 * TCP usa SO_TIMEOUT=10s durante l'handshake, poi timeout=0.
 * In caso di errore la sessione viene riaperta dopo circa 5s.
 */
class RelayAscolto(
    nick: String,
    phoneId: String,
    versione: Int,
    private val suPacchetto: (ByteArray) -> Unit,
    private val suStato: (String, Boolean) -> Unit,
    private val host: String = "relay.example",
    private val portaTcp: Int = 8901,
) {
    /**
     * Fixed widths keep ack() at one length: nick "ABC" becomes ABC plus seven NUL characters,
     * phoneId "123" becomes 123 plus twelve '0', and versione 1234 becomes 999 (or -5 becomes 0),
     * so %03d always gives three digits.
     */
    private val nick = nick.take(10).padEnd(10, '\u0000')
    private val phoneId = phoneId.take(15).padEnd(15, '0')
    private val versione = versione.coerceIn(0, 999)

    @Volatile
    var collegato = false
        private set

    /**
     * Counts UDP packets longer than 4 bytes; only the receiver thread writes it, while other
     * threads read it.
     */
    @Volatile
    var ricevuti = 0
        private set

    /**
     * Cleared by ferma(); every loop in avvia and sessione tests it from a different thread, so it
     * must be volatile to be seen.
     */
    @Volatile
    private var gira = false

    private var filo: Thread? = null

    @Volatile
    private var tcp: Socket? = null

    @Volatile
    private var udp: DatagramSocket? = null

    /** ACK: server=99, versione, nick (10 caratteri), phoneId (15 caratteri). */
    fun ack(): String = String.format(
        "ACK%02d:00:%03d:%s:%s",
        Relay.CANALE, versione, nick, phoneId
    )

    fun avvia() {
        if (gira) return
        gira = true
        filo = Thread {
            while (gira) {
                try {
                    // Reports "not connected" with an empty message before each attempt; the catch
                    // below passes an error text only while gira is still true, so stopping
                    // through ferma() reports no error.
                    suStato("", false)
                    sessione()
                } catch (e: Exception) {
                    collegato = false
                    if (gira) suStato(e.message ?: e.javaClass.simpleName, false)
                }
                collegato = false
                // Needed even though sessione closes its sockets in a finally block: that block
                // covers only the phase after the handshake, so a failure during connect, SYN or
                // CON would otherwise leave the sockets open.
                chiudiSocket()
                // riconnessione ~5s
                var attese = 0
                // Waits in 50 steps of 100 ms, about 5 s, so ferma() ends the wait within about
                // 100 ms instead of after the whole delay; its interrupt ends the wait at once.
                while (gira && attese < 50) {
                    try { Thread.sleep(100) } catch (_: InterruptedException) { break }
                    attese++
                }
            }
        }.apply { name = "relay-vc3"; isDaemon = true; start() }
    }

    /**
     * Clears gira first so that the exceptions caused by closing are not reported. Closing the
     * sockets makes the blocked connect, read and receive calls in sessione and its reader threads
     * throw, and the interrupt wakes any sleep.
     */
    fun ferma() {
        gira = false
        chiudiSocket()
        filo?.interrupt()
        filo = null
    }

    private fun chiudiSocket() {
        try { tcp?.close() } catch (_: Exception) {}
        try { udp?.close() } catch (_: Exception) {}
        tcp = null
        udp = null
    }

    /**
     * Loops until exactly n bytes arrive, because read may return fewer: asking for 24 and getting
     * 10 then 14 takes two passes. End of stream throws, and during the handshake SO_TIMEOUT makes
     * a stalled read throw after 10 s.
     */
    private fun leggi(ins: InputStream, n: Int): String {
        val buf = ByteArray(n)
        var off = 0
        while (off < n) {
            val r = ins.read(buf, off, n - off)
            if (r < 0) throw IOException("vc3: closed by the server")
            off += r
        }
        return String(buf, Charsets.US_ASCII)
    }

    private fun sessione() {
        val sock = Socket()
        // Stored before connecting so that ferma() can close the socket while connect is still
        // waiting, for up to 10 s.
        tcp = sock
        sock.connect(InetSocketAddress(host, portaTcp), 10_000)
        sock.soTimeout = 10_000
        val ins = sock.inputStream
        val outs = sock.outputStream
        // UDP later targets this already resolved address rather than looking up host again.
        val serverIp = sock.inetAddress

        val syn = leggi(ins, 8)
        if (!syn.startsWith("SYN")) throw IOException("vc3: SYN expected")
        outs.write(ack().toByteArray(Charsets.US_ASCII))
        outs.flush()

        // Parsed by fixed offsets. Characters 15..18 are an optional number, 0 when not numeric,
        // passed to suStato as text. A code of "0000" parses to 0 and is refused. Letters in place
        // of the port fail the null check.
        val resp = leggi(ins, 24)
        val porta = resp.substring(7, 11).toIntOrNull()
        val codice = resp.substring(11, 15).toIntOrNull()
        val spare = resp.substring(15, 19).toIntOrNull() ?: 0
        if (!resp.startsWith("CON") || porta == null || codice == null)
            throw IOException("vc3: CON expected")
        if (codice <= 0) throw IOException("vc3: access refused")

        // Without this, a read on the txt thread would time out after 10 s of server silence and
        // end the session.
        sock.soTimeout = 0   // da qui nessun timeout in lettura

        val u = DatagramSocket()
        udp = u
        val dest = InetSocketAddress(serverIp, porta)
        val synUdp = "SYNUDP".toByteArray(Charsets.US_ASCII)
        u.send(DatagramPacket(synUdp, synUdp.size, dest))
        collegato = true
        suStato(spare.toString(), true)

        // A one-slot holder written by either reader thread and checked by the loop below. The
        // loop rethrows what it holds so that avvia reports it. A later error overwrites an
        // earlier one.
        val errore = arrayOfNulls<Exception>(1)
        val rx = Thread {
            val b = ByteArray(2048)
            try {
                while (gira) {
                    val p = DatagramPacket(b, b.size)
                    u.receive(p)
                    // Packets of 4 bytes or fewer are dropped and not counted. The rest are copied
                    // at their own length because b is reused by the next receive.
                    if (p.length > 4) {
                        ricevuti++
                        suPacchetto(b.copyOf(p.length))
                    }
                }
            } catch (e: Exception) { errore[0] = e }
        }.apply { isDaemon = true; start() }
        // Reads and discards TCP input only to notice the server closing the stream.
        val txt = Thread {
            val b = ByteArray(256)
            try {
                while (gira) {
                    if (ins.read(b) < 0) throw IOException("vc3: closed by the server")
                }
            } catch (e: Exception) { errore[0] = e }
        }.apply { isDaemon = true; start() }

        try {
            var ultimoPing = System.currentTimeMillis()
            while (gira) {
                outs.write(
                    String.format("STS%02d:00:00:00", Relay.CANALE)
                        .toByteArray(Charsets.US_ASCII)
                )
                outs.flush()
                // Checked once per loop, so with the 1 s sleep SYNUDP repeats about every 15 to 16
                // s.
                if (System.currentTimeMillis() - ultimoPing >= 15_000) {
                    u.send(DatagramPacket(synUdp, synUdp.size, dest))  // tieni viva la porta
                    ultimoPing = System.currentTimeMillis()
                }
                Thread.sleep(1000)
                errore[0]?.let { throw it }
                if (!rx.isAlive || !txt.isAlive) throw IOException("vc3: session lost")
            }
        } finally {
            // Closing here makes the blocked receive and read calls in both reader threads throw,
            // so they end with the session.
            collegato = false
            chiudiSocket()
        }
    }
}
