package com.lorlalio.ijvdisplay.relay

import com.lorlalio.ijvdisplay.controfigure.RelayFinto
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS

/** Sharing and listening through the relay stand-in: fan-out, recent items, refused access. */
class RelayTest {

    private val finto = RelayFinto().avvia().punta()
    private val arrivati = LinkedBlockingQueue<ByteArray>()
    private val stati = LinkedBlockingQueue<Pair<String, Boolean>>()
    private fun ascolto(id: String) = RelayAscolto("prova", id, 186, { arrivati += it },
        { s, ok -> if (s.isNotEmpty()) stati += s to ok }, Relay.HOST, Relay.PORTA_TCP).apply { avvia() }

    @After fun fine() = finto.ferma()

    @Test fun unaSondaCondivisaArrivaAgliAscoltatoriEaiRecenti() {
        val a = ascolto("123456")
        assertTrue(stati.poll(10, SECONDS)!!.second)
        val riga = "1/RS41/403.500/S1234567/45.1234/9.5678/12000/35.5"
        val c = Condivisione()
        c.aggiungi("sonda", listOf(riga), Condivisione.PASSO_MS)
        val invio = RelayInvio(Relay.HOST, Relay.PORTA_INGRESSO)
        assertTrue(invio.manda(c.prendi()))
        val s = SondeTracker.leggi(Relay.righe(arrivati.poll(5, SECONDS)!!)!!.single())!!
        assertEquals("S1234567", s.seriale)
        assertEquals(45.1234, s.lat, 1e-9)
        assertEquals(12000.0, s.altM, 1e-9)
        assertEquals(listOf(riga), Recenti.scarica()!!.single().righe)
        a.ferma(); invio.chiudi()
    }

    @Test fun unIdRifiutatoDaAccessoRifiutato() {
        finto.rifiuta("999")
        val a = ascolto("999")
        assertEquals("vc3: access refused" to false, stati.poll(10, SECONDS))
        assertEquals(false, a.collegato)
        a.ferma()
    }
}
