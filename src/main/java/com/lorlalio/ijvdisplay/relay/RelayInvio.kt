package com.lorlalio.ijvdisplay.relay

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Invio UDP di pacchetti al relay. L'indirizzo IPv4 del relay viene risolto
 * al primo invio e dimenticato in caso di errore.
 */
class RelayInvio(
    private val host: String = "relay.example",
    private val porta: Int = 8887,
) {
    private val udp = DatagramSocket()
    private var dove: InetSocketAddress? = null

    @Volatile
    var mandati = 0
        private set

    @Synchronized
    fun manda(pacchetti: List<ByteArray>): Boolean = try {
        // Only an IPv4 address is used and then cached. If there is none, false is returned
        // without caching, so the next call resolves again.
        val d = dove ?: InetSocketAddress(
            InetAddress.getAllByName(host).firstOrNull { it is Inet4Address }
                ?: return false,
            porta,
        ).also { dove = it }
        for (p in pacchetti) {
            udp.send(DatagramPacket(p, p.size, d))
            mandati++
        }
        true
    } catch (e: Exception) {
        // Any failure forgets the cached address so the next call re-resolves; packets already
        // sent stay counted in mandati.
        dove = null
        false
    }

    fun chiudi() {
        try { udp.close() } catch (_: Exception) {}
    }
}
