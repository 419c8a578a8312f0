/*
 * Drives the iGate page against AprsIsFinto and RadioFinta. The tests cover login, RF packets
 * forwarded to APRS-IS with qAR, internet messages sent to the radio and confirmed by its `!TX
 * OK`, messages typed on the page and confirmed by an ack, a rejected callsign, and the demo mode
 * without a network. suRadio brings up the fake server, the radio, the app and the iGate, in that
 * order, and waits for the filter line. @After stops the engine, the source and the fake server so
 * nothing carries over into the next test.
 */
package com.lorlalio.ijvdisplay

import android.view.View
import com.lorlalio.ijvdisplay.Prove.aspetta
import com.lorlalio.ijvdisplay.Prove.mostra
import com.lorlalio.ijvdisplay.Prove.scrivi
import com.lorlalio.ijvdisplay.Prove.tocca
import com.lorlalio.ijvdisplay.controfigure.AprsIsFinto
import com.lorlalio.ijvdisplay.controfigure.OmbraUsbRadio
import com.lorlalio.ijvdisplay.controfigure.RadioFinta
import com.lorlalio.ijvdisplay.igate.MotoreIgate
import com.lorlalio.ijvdisplay.ingresso.DemoSorgente
import com.lorlalio.ijvdisplay.ingresso.UsbSorgente
import com.lorlalio.ijvdisplay.ingresso.Vista
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The iGate page through MainActivity, against the APRS-IS stand-in and the radio stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OmbraUsbRadio::class])
class IgateTest {
    private val ctx = Prove.ctx()
    private fun s(id: Int) = ctx.getString(id)
    /**
     * A new fake server for each test; some tests start it, and spegni always stops it.
     */
    private val finto = AprsIsFinto()
    /**
     * Not every test builds the activity, so spegni checks isInitialized first.
     */
    private lateinit var a: MainActivity

    /** Opens the page from its home tile and turns the iGate on as [call]. */
    private fun accendi(call: String = "IZ1ABC") {
        tocca(a, s(R.string.igate_pulsante))
        scrivi(a, s(R.string.igate_qra), call)
        tocca(a, s(R.string.igate_accendi))
    }

    /** The app on the radio stand-in, with the iGate on and logged in to the APRS-IS stand-in. */
    private fun suRadio(): RadioFinta {
        // The server is started and pointed to before the app, so the engine logs in to it.
        finto.avvia().punta()
        val radio = RadioFinta.attacca(ctx)
        a = Prove.avvia()
        a.avvia(UsbSorgente(a))
        accendi()
        // The engine logs in as the typed call with -10 added. Its first filter line shows that it
        // is logged in.
        aspetta { "#filter g/IZ1ABC-10" in finto.ricevute() }
        return radio
    }

    // The source is closed too: its USB reader would otherwise read the next test's radio.
    @After fun spegni() {
        if (::a.isInitialized) { a.motoreIgate()?.ferma(); a.sorgenteAttuale()?.ferma() }
        finto.ferma()
    }

    @Test fun accesoVerificatoEMostrato() {
        finto.avvia().punta()
        a = Prove.avvia()
        accendi()
        // The page shows the logresp on its next refresh (the engine's 10 s tick).
        aspetta(20_000) { mostra(a, s(R.string.igate_verificato)) }
        // The first line the server gets is the login for IZ1ABC-10.
        assertTrue(finto.ricevute()[0].startsWith("user IZ1ABC-10 pass "))
        assertTrue(mostra(a, s(R.string.igate_spegni)))
        // The background service is started with the iGate notification title.
        assertEquals(s(R.string.igate_notifica), shadowOf(a.application).nextStartedService.getStringExtra("titolo"))
    }

    @Test fun rigaRfGirataConQar() {
        val radio = suRadio()
        radio.invia("IZ2XYZ-9>APRS,WIDE1-1:!4500.00N/00900.00E>ciao\r\n")
        // Forwarded with qAR and the iGate's call appended to the RF path.
        aspetta { "IZ2XYZ-9>APRS,WIDE1-1,qAR,IZ1ABC-10:!4500.00N/00900.00E>ciao" in finto.ricevute() }
        // The station heard on RF is added to the server filter.
        aspetta { "#filter g/IZ1ABC-10/IZ2XYZ-9" in finto.ricevute() }
        // The new kind of data changes the page underneath; the iGate page stays until its close button.
        aspetta { a.vista == Vista.MAPPA }
        val pagina = a.window.decorView.findViewWithTag<View>(MainActivity.IGATE)
        assertTrue(pagina.isShown)
        // The "✕" button is the only way to close the iGate page.
        Prove.testi(pagina).first { it.text.toString() == "✕" }.performClick()
        assertFalse(pagina.isShown)
    }

    @Test fun messaggioDaAprsIsAllaRadio() {
        val radio = suRadio()
        radio.invia("IZ2XYZ-9>APRS,WIDE1-1:>in ascolto\r\n")
        aspetta { "#filter g/IZ1ABC-10/IZ2XYZ-9" in finto.ricevute() }
        // A message from the internet to the station just heard on RF.
        finto.invia("IZ3QQQ>APRS,TCPIP*,qAC,FINTO::IZ2XYZ-9 :ciao{7")
        // The radio's "!TX OK" comes back through the source and counts as sent.
        aspetta { a.motoreIgate()!!.txOk == 1 }
        // The radio gets a single !TX line carrying the packet after '}', with its path rewritten
        // as TCPIP,IZ1ABC-10*.
        assertEquals(listOf("!TX-10 }IZ3QQQ>APRS,TCPIP,IZ1ABC-10*::IZ2XYZ-9 :ciao{7"),
            radio.ricevute().filter { it.startsWith("!TX") })
    }

    @Test fun messaggioDallaPaginaConsegnatoAllAck() {
        finto.avvia().punta()
        a = Prove.avvia()
        accendi()
        aspetta { a.motoreIgate()!!.internetOk }
        scrivi(a, s(R.string.igate_dest), "IZ3QQQ-1")
        scrivi(a, s(R.string.igate_testo), "ciao")
        tocca(a, s(R.string.igate_invia))
        // Finds the line the page sent; the text after '{' is the message number.
        val inviato = { finto.ricevute().firstOrNull { it.startsWith("IZ1ABC-10>APZIJV,TCPIP*::IZ3QQQ-1 :ciao{") } }
        aspetta { inviato() != null }
        // Replies with "ack" followed by that same number, which marks the message as delivered.
        finto.invia("IZ3QQQ-1>APRS,TCPIP*,qAC,FINTO::IZ1ABC-10:ack" + inviato()!!.substringAfter('{'))
        aspetta { mostra(a, "✓ " + s(R.string.igate_consegnato)) }
    }

    @Test fun nominativoSbagliato() {
        a = Prove.avvia()
        // A two-letter call is refused with a toast, and no engine is created.
        accendi("XY")
        assertEquals(s(R.string.igate_qra_sbagliato), ShadowToast.getTextOfLatestToast())
        assertNull(a.motoreIgate())
    }

    @Test fun motoreSpentoDopoLaDemoVaInRete() {
        finto.avvia().punta()
        val m = MotoreIgate("IZ1ABC-10", { true }, {}, {}, { null }, 1)
        // Turned on in demo mode, stopped, then started: it must still go online.
        m.accendiFinto(); m.ferma(); m.avvia()
        aspetta { m.internetOk }
        m.dallaRadio("IZ2XYZ-9>APRS,WIDE1-1:!4500.00N/00900.00E>ciao")
        // No activity owns this engine, so the test stops it itself.
        try { aspetta { "IZ2XYZ-9>APRS,WIDE1-1,qAR,IZ1ABC-10:!4500.00N/00900.00E>ciao" in finto.ricevute() } }
        finally { m.ferma() }
    }

    @Test fun igateDemoSenzaRete() {
        a = Prove.avvia()
        // An empty demo file as the source lets the iGate turn on without any network.
        a.avvia(DemoSorgente(File.createTempFile("vuota", ".txt"), passoMs = 0))
        accendi()
        assertTrue(mostra(a, s(R.string.igate_collegato)))
        assertTrue(mostra(a, "IW2ABC-9"))
        val f = File.createTempFile("riga", ".txt").apply { writeText("IZ2XYZ-9>APRS,WIDE1-1:>in ascolto\n") }
        a.avvia(DemoSorgente(f, passoMs = 0))
        aspetta { "[IGATE] RF > APRS-IS IZ2XYZ-9>APRS,WIDE1-1:>in ascolto" in a.terminale.contenuto() }
        // One RF line counted as sent to the internet.
        assertEquals(1, a.motoreIgate()!!.igate.versoInternetN)
    }
}
