// A stand-in for an APRS-IS server (what MotoreIgate logs into), used by the start command and
// the tests: a line-based TCP server on 127.0.0.1 that sends a banner, checks the login passcode,
// answers "# logresp CALL verified|unverified, server FINTO" and relays the packets of verified
// clients to the other clients. It keeps every line it receives; invia() sends a line to all.
package com.lorlalio.ijvdisplay.controfigure

import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class AprsIsFinto(private val maxClienti: Int = 8) {
    private var server: ServerSocket? = null
    private var ascolto: Thread? = null
    private val clienti = CopyOnWriteArrayList<Cliente>()
    private val arrivate = ArrayList<String>()

    /** The port it listens on, after [avvia]. */
    val porta: Int get() = server?.localPort ?: 0

    private class Cliente(val s: Socket) {
        @Volatile var verificato = false

        @Synchronized fun manda(riga: String) {
            try {
                s.getOutputStream().apply { write("$riga\r\n".toByteArray(Charsets.ISO_8859_1)); flush() }
            } catch (_: IOException) {}
        }
    }

    fun avvia(): AprsIsFinto {
        val ss = ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
        server = ss
        ascolto = thread(isDaemon = true, name = "aprsis-finto") {
            while (true) {
                val s = try { ss.accept() } catch (_: IOException) { break }
                if (clienti.size >= maxClienti) { s.close(); continue }
                val c = Cliente(s).also { clienti += it }
                thread(isDaemon = true, name = "aprsis-finto-cliente") { servi(c) }
            }
        }
        return this
    }

    /** Points MotoreIgate's default server and port at this server (cleared by [ferma]). */
    fun punta() {
        System.setProperty(SERVER, "127.0.0.1")
        System.setProperty(PORTA, porta.toString())
    }

    /** Sends a line (a packet as "SRC>DST,PATH:info", or a "# ..." comment) to every client. */
    fun invia(riga: String) = clienti.forEach { it.manda(riga) }

    /** Every line received from the clients so far, login and "#filter" included, in order. */
    fun ricevute(): List<String> = synchronized(arrivate) { arrivate.toList() }

    fun ferma() {
        server?.close(); server = null
        ascolto?.join(2_000); ascolto = null
        clienti.forEach { it.s.close() }; clienti.clear()
        System.clearProperty(SERVER); System.clearProperty(PORTA)
    }

    private fun servi(c: Cliente) {
        try {
            c.manda("# FINTO 1.0 APRS-IS stand-in")
            val dentro = c.s.getInputStream().buffered()
            while (true) {
                val riga = leggi(dentro) ?: break
                synchronized(arrivate) { arrivate += riga }
                when {
                    riga.startsWith("user ", ignoreCase = true) -> c.verificato = accedi(c, riga)
                    riga.startsWith("#") || riga.isEmpty() -> {}
                    // Packets of unverified (or not yet logged-in) clients go nowhere.
                    c.verificato -> clienti.forEach { if (it !== c) it.manda(riga) }
                }
            }
        } catch (_: IOException) {
        } finally {
            clienti.remove(c)
            c.s.close()
        }
    }

    /** "user CALL pass N vers ... [filter ...]": answers logresp, true when N is CALL's passcode. */
    private fun accedi(c: Cliente, riga: String): Boolean {
        val t = riga.split(' ').filter { it.isNotEmpty() }
        val call = t.getOrElse(1) { "" }
        val ok = t.getOrNull(2).equals("pass", true) && t.getOrNull(3)?.toIntOrNull() == passcode(call)
        c.manda("# logresp $call ${if (ok) "verified" else "unverified"}, server FINTO")
        return ok
    }

    /** One line without CR/LF, at most 512 characters kept; null at end of stream. */
    private fun leggi(i: InputStream): String? {
        val b = StringBuilder()
        while (true) {
            val x = i.read()
            if (x < 0) return null
            if (x == '\n'.code) return b.toString().trimEnd('\r')
            if (b.length < 512) b.append(x.toChar())
        }
    }

    companion object {
        const val SERVER = "ijvdisplay.aprsis"
        const val PORTA = "ijvdisplay.aprsis.porta"

        /** The public APRS-IS passcode: 0x73e2 xor'ed with the base call, two chars at a time. */
        private fun passcode(call: String): Int {
            var h = 0x73e2
            call.substringBefore('-').uppercase().forEachIndexed { i, ch ->
                h = h xor (if (i % 2 == 0) ch.code shl 8 else ch.code)
            }
            return h and 0x7fff
        }
    }
}
