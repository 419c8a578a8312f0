// A stand-in for the IJV relay (relay package: RelayAscolto, RelayInvio, Recenti), on loopback,
// used by the start command and tests: the TCP session (SYN, ACK, CON with UDP port and access
// code), one UDP socket that takes SYNUDP from listeners and /IJV1 datagrams from senders and
// fans the latter out to every listener, and an HTTP answer with the recent items received.
package com.lorlalio.ijvdisplay.controfigure

import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList

class RelayFinto {
    private val lo = InetAddress.getByName("127.0.0.1")
    private val tcp = ServerSocket(0, 8, lo)
    // CON carries the UDP port in 4 digits, so an ephemeral port (5 digits) cannot be used.
    private val udp = (1..50).firstNotNullOf {
        runCatching { DatagramSocket(InetSocketAddress(lo, (1024..9999).random())) }.getOrNull()
    }
    private val http = HttpServer.create(InetSocketAddress(lo, 0), 8)
    private val clienti = CopyOnWriteArrayList<Socket>()
    private val ascoltatori = CopyOnWriteArrayList<SocketAddress>()
    private val recenti = ArrayList<Pair<Long, List<String>>>()
    private val rifiutati = HashSet<String>()
    private var codice = 0
    @Volatile private var gira = false

    /** Port of the shared UDP socket (listeners' channel and senders' ingress). */
    val portaUdp: Int get() = udp.localPort
    val portaTcp: Int get() = tcp.localPort
    val indirizzo: String get() = "http://127.0.0.1:${http.address.port}/api/display/recent"

    /** The phone id (as sent in ACK, padded with '0' to 15) is then refused with access code 0. */
    @Synchronized fun rifiuta(phoneId: String) { rifiutati += phoneId.take(15).padEnd(15, '0') }

    fun avvia(): RelayFinto {
        gira = true
        http.createContext("/api/display/recent") { x ->
            val b = json().toByteArray(Charsets.UTF_8)
            x.sendResponseHeaders(200, b.size.toLong())
            x.responseBody.use { it.write(b) }
        }
        http.start()
        filo { while (gira) runCatching {
            val s = tcp.accept()
            if (clienti.size >= 16) s.close() else { clienti += s; filo { sessione(s) } }
        } }
        filo { while (gira) runCatching { ricevi() } }
        return this
    }

    /** Points Relay.HOST, PORTA_TCP, PORTA_INGRESSO and Recenti.INDIRIZZO at this stand-in. */
    fun punta(): RelayFinto {
        System.setProperty("ijvdisplay.relay", "127.0.0.1")
        System.setProperty("ijvdisplay.relay.tcp", portaTcp.toString())
        System.setProperty("ijvdisplay.relay.ingresso", portaUdp.toString())
        System.setProperty("ijvdisplay.recenti", indirizzo)
        return this
    }

    fun ferma() {
        gira = false
        listOf("ijvdisplay.relay", "ijvdisplay.relay.tcp", "ijvdisplay.relay.ingresso",
            "ijvdisplay.recenti").forEach { System.clearProperty(it) }
        runCatching { tcp.close() }
        udp.close()
        clienti.forEach { runCatching { it.close() } }
        http.stop(0)
    }

    private fun filo(corpo: () -> Unit) =
        Thread { runCatching(corpo) }.apply { isDaemon = true; start() }

    private fun sessione(s: Socket) {
        try {
            s.soTimeout = 10_000
            val ins = s.getInputStream()
            val outs = s.getOutputStream()
            outs.write("SYN99:00".toByteArray(Charsets.US_ASCII))
            // ACK99:00:vvv:<nick 10>:<phoneId 15>, 39 bytes
            val ack = String(ins.readNBytes(39), Charsets.US_ASCII)
            if (ack.length < 39 || !ack.startsWith("ACK")) return
            val cod = synchronized(this) {
                if (ack.substring(24) in rifiutati) 0 else (codice % 9999 + 1).also { codice = it }
            }
            // CON: 7..10 UDP port, 11..14 access code (0 = refused), 15..18 sessions open
            outs.write(String.format(Locale.ROOT, "CON99:0%04d%04d%04d:0000",
                portaUdp, cod, clienti.size).toByteArray(Charsets.US_ASCII))
            outs.flush()
            if (cod == 0) return
            s.soTimeout = 0
            val b = ByteArray(256)
            while (gira && ins.read(b) >= 0) Unit // STS every second: read and dropped
        } finally {
            clienti -= s
            s.close()
        }
    }

    private fun ricevi() {
        val b = ByteArray(2048)
        val p = DatagramPacket(b, b.size)
        udp.receive(p)
        val testo = String(b, 0, p.length, Charsets.ISO_8859_1)
        if (testo == "SYNUDP") {
            if (p.socketAddress !in ascoltatori) ascoltatori += p.socketAddress
            if (ascoltatori.size > 32) ascoltatori.removeAt(0)
        } else if (testo.startsWith("/IJV1\r\n") || testo.startsWith("/IJV1\n")) {
            val righe = testo.lines().drop(1).map { it.trim() }.filter { it.isNotEmpty() }
            synchronized(this) {
                recenti += System.currentTimeMillis() to righe
                if (recenti.size > 50) recenti.removeAt(0)
            }
            for (a in ascoltatori) udp.send(DatagramPacket(b, p.length, a))
        }
    }

    private fun ora(ms: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

    private fun str(s: String) = "\"" + s.map {
        when { it == '"' || it == '\\' -> "\\$it"; it < ' ' -> "\\u%04x".format(it.code); else -> "$it" }
    }.joinToString("") + "\""

    @Synchronized private fun json(): String = recenti.reversed().joinToString(",",
        "{\"version\":1,\"now\":\"${ora(System.currentTimeMillis())}\",\"items\":[", "]}") { (t, r) ->
        "{\"t\":\"${ora(t)}\",\"lines\":[${r.joinToString(",") { str(it) }}]}"
    }
}
