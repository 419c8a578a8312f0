package com.lorlalio.ijvdisplay.igate

import com.lorlalio.ijvdisplay.controfigure.AprsIsFinto
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

/** The iGate engine against a stand-in APRS-IS server, with a fake radio that answers "!TX OK". */
class MotoreIgateTest {
    private val finto = AprsIsFinto()
    private val radio = CopyOnWriteArrayList<String>()
    private lateinit var motore: MotoreIgate

    private fun aspetta(cosa: String, cond: () -> Boolean) {
        val fine = System.currentTimeMillis() + 5_000
        while (!cond()) {
            assertTrue("timed out waiting for $cosa", System.currentTimeMillis() < fine)
            Thread.sleep(20)
        }
    }

    @Before fun accendi() {
        finto.avvia().punta()
        // Server and port come from the properties punta() sets.
        motore = MotoreIgate("IZ1ABC-10", { b ->
            val riga = String(b, Charsets.ISO_8859_1).trimEnd('\r')
            radio += riga
            if (riga.startsWith("!TX")) motore.rispostaRadio("!TX OK")
            true
        }, {}, {}, { null }, 1)
        motore.avvia()
        aspetta("verified login") { motore.igate.verificato }
    }

    @After fun spegni() { motore.ferma(); finto.ferma() }

    @Test fun accesoVerificatoColFiltro() {
        assertTrue(motore.attivo && motore.internetOk)
        assertTrue(finto.ricevute()[0].startsWith("user IZ1ABC-10 pass "))
        aspetta("filter") { "#filter g/IZ1ABC-10" in finto.ricevute() }
    }

    @Test fun dallaRadioAdAprsIsConQar() {
        motore.dallaRadio("IZ2XYZ-9>APRS,WIDE1-1:!4500.00N/00900.00E>ciao")
        aspetta("gated packet") {
            "IZ2XYZ-9>APRS,WIDE1-1,qAR,IZ1ABC-10:!4500.00N/00900.00E>ciao" in finto.ricevute()
        }
        aspetta("filter with the heard station") { "#filter g/IZ1ABC-10/IZ2XYZ-9" in finto.ricevute() }
    }

    @Test fun messaggioDaAprsIsAllaRadio() {
        motore.dallaRadio("IZ2XYZ-9>APRS,WIDE1-1:>in ascolto")
        finto.invia("IZ3QQQ>APRS,TCPIP*,qAC,FINTO::IZ2XYZ-9 :ciao{7")
        aspetta("!TX OK counted") { motore.txOk == 1 }
        assertEquals(listOf("!TX-10 }IZ3QQQ>APRS,TCPIP,IZ1ABC-10*::IZ2XYZ-9 :ciao{7"), radio)
        assertEquals(0, motore.txFalliti)
    }

    @Test fun postaConsegnataAllAck() {
        motore.scrivi("IZ3QQQ", "ciao")
        aspetta("message on APRS-IS") { "IZ1ABC-10>APZIJV,TCPIP*::IZ3QQQ   :ciao{01" in finto.ricevute() }
        val voce = motore.igate.posta.elenco().single()
        assertEquals(Posta.Stato.IN_CORSO, voce.stato)
        finto.invia("IZ3QQQ>APRS,TCPIP*,qAC,FINTO::IZ1ABC-10:ack01")
        aspetta("delivered") { voce.stato == Posta.Stato.CONSEGNATO }
    }
}
