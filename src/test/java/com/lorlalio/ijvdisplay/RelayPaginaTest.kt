/*
 * Runs end-to-end tests of the relay page against a RelayFinto that is started in a field
 * initializer, so JUnit's new instance per test gives each test its own. pagina commits the
 * preferences, builds an activity, records its controller in aperte and opens the page through
 * apri. apri switches to the settings view and taps the srv_titolo label. Two activities in one
 * test can act as listener and sharer on the same relay. fine takes every recorded activity down
 * before stopping the relay.
 */
package com.lorlalio.ijvdisplay

import com.lorlalio.ijvdisplay.Prove.aspetta
import com.lorlalio.ijvdisplay.Prove.mostra
import com.lorlalio.ijvdisplay.Prove.tocca
import com.lorlalio.ijvdisplay.controfigure.RelayFinto
import com.lorlalio.ijvdisplay.ingresso.DemoSorgente
import com.lorlalio.ijvdisplay.relay.Condivisione
import com.lorlalio.ijvdisplay.relay.Relay
import com.lorlalio.ijvdisplay.relay.RelayInvio
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The relay page through MainActivity against the relay stand-in: listening, sharing, recent items. */
@RunWith(RobolectricTestRunner::class)
class RelayPaginaTest {
    private val ctx = Prove.ctx()
    private fun s(id: Int, vararg a: Any) = ctx.getString(id, *a)
    /**
     * Kept as a field so fine can stop it after each test.
     */
    private val finto = RelayFinto().avvia().punta()
    private val aperte = ArrayList<ActivityController<MainActivity>>()

    /** A signed-in app showing its relay page, opened from the settings page. */
    private fun pagina(): MainActivity {
        Prove.entrato()
        return apri(Robolectric.buildActivity(MainActivity::class.java).setup().also { aperte += it }.get())
    }

    private fun apri(a: MainActivity): MainActivity {
        a.mostraVista(MainActivity.IMPOSTAZIONI)
        tocca(a, s(R.string.srv_titolo))
        return a
    }

    @After fun fine() {
        // Each controller runs pause, stop and destroy in order, so no activity outlives the relay
        // it talks to.
        aperte.forEach { it.pause().stop().destroy() }
        finto.ferma()
    }

    @Test fun sondaCondivisaDaUnoSullaMappaDellAltroDalServer() {
        val ascolta = pagina()
        // The srv_spento label is the switch; tapping it starts listening.
        tocca(ascolta, s(R.string.srv_spento))
        aspetta { mostra(ascolta, s(R.string.srv_collegato)) }
        // nextStartedService consumes the intent the activity started; its "testo" extra must be
        // the srv_resta_acceso text.
        assertEquals(s(R.string.srv_resta_acceso), shadowOf(ascolta.application).nextStartedService.getStringExtra("testo"))
        val condivide = pagina()
        tocca(condivide, s(R.string.srv_condividi))
        val f = File.createTempFile("sonda", ".txt")
        // One APRS object line: 4506.00N is 45° 06', that is 45 + 6/60 = 45.1, which is checked
        // below.
        f.writeText("IZ1ABC-11>APRS:;S1234567 *120000h4506.00N/00912.00EO090/020/A=039370 Vs5.2\n")
        condivide.avvia(DemoSorgente(f, passoMs = 0))
        // The limit is 15 s rather than the 10 s default.
        aspetta(15_000) { ascolta.bersagli.lista.any { it.nome == "S1234567" } }
        // single also proves that exactly one target reached the listener.
        val sonda = ascolta.bersagli.lista.single()
        assertTrue(sonda.dalServer && sonda.isSonda)
        assertEquals(45.1, sonda.lat, 1e-6)
        val segno = ascolta.map.overlays.filterIsInstance<MarkerRuotabile>().single { it.title == "S1234567" }
        assertTrue(segno.snippet.contains(s(R.string.srv_dal_server)))
        // the sonde took the sharing app to its map: back to the page for the count
        apri(condivide)
        aspetta { mostra(condivide, s(R.string.srv_condivisi, 1)) }
    }

    @Test fun vociRecentiDalRelay() {
        // The item is sent straight to the relay's input port, without the app; a page opened
        // afterwards must list its line.
        val c = Condivisione().apply { aggiungi("S7654321", listOf("1/RS41/403.500/S7654321/45.1/9.5/12000/35"), Condivisione.PASSO_MS) }
        RelayInvio(Relay.HOST, Relay.PORTA_INGRESSO).apply { assertTrue(manda(c.prendi())); chiudi() }
        val a = pagina()
        aspetta { mostra(a, "1/RS41/403.500/S7654321/45.1/9.5/12000/35") }
    }

    @Test fun codiceRifiutatoMostrato() {
        // Mode 0 is MODE_PRIVATE; the stored relay_id is the code that the next line makes the
        // relay refuse.
        ctx.getSharedPreferences("ijvdisplay", 0).edit().putString("relay_id", "999").commit()
        finto.rifiuta("999")
        val a = pagina()
        tocca(a, s(R.string.srv_spento))
        aspetta { mostra(a, s(R.string.srv_irraggiungibile, "vc3: access refused")) }
        // Turned off while it waits to reconnect, the listener ends without an uncaught error.
        val guasti = ArrayList<Throwable>()
        val prima = Thread.getDefaultUncaughtExceptionHandler()
        // The default handler receives errors from any thread that has no handler of its own; it
        // is restored in finally so later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(guasti) { guasti += e } }
        try {
            // The switch label now shows the error text, and tapping it turns listening off.
            tocca(a, s(R.string.srv_irraggiungibile, "vc3: access refused"))
            // Waits until no live thread is named relay-vc3.
            aspetta { Thread.getAllStackTraces().keys.none { it.name == "relay-vc3" } }
            assertEquals(emptyList<Throwable>(), synchronized(guasti) { guasti.toList() })
        } finally { Thread.setDefaultUncaughtExceptionHandler(prima) }
    }
}
