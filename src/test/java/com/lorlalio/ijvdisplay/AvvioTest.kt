/*
 * Covers what happens at start-up: the crash report screen, login against PortaleFinto, the demo
 * source with its background service, and how a view is picked for each kind of data.
 * ErroreActivity reads and deletes the report file and then moves on to MainActivity. The login
 * test starts PortaleFinto before the activity and stops it in a finally block. The last test
 * shows that a view chosen with a chip is saved per data kind and used again once the view goes
 * back to automatic.
 */
package com.lorlalio.ijvdisplay

import android.content.Intent
import com.lorlalio.ijvdisplay.Prove.aspetta
import com.lorlalio.ijvdisplay.Prove.mostra
import com.lorlalio.ijvdisplay.Prove.scrivi
import com.lorlalio.ijvdisplay.controfigure.PortaleFinto
import com.lorlalio.ijvdisplay.ui.Accesso
import org.junit.Assert.assertFalse
import com.lorlalio.ijvdisplay.Prove.tocca
import com.lorlalio.ijvdisplay.ingresso.DemoSorgente
import com.lorlalio.ijvdisplay.ingresso.Vista
import com.lorlalio.ijvdisplay.ui.ErroreActivity
import com.lorlalio.ijvdisplay.ui.ErroreAvvio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.app.AlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AvvioTest {
    private val ctx = Prove.ctx()
    private fun s(id: Int) = ctx.getString(id)

    @Test fun rapportoDiCrashMostratoPoiCancellato() {
        // The report is written before the activity is built, so ErroreActivity finds it during
        // setup.
        File(ctx.filesDir, "ultimo_errore.txt").writeText("java.lang.IllegalStateException: boom")
        val a = Robolectric.buildActivity(ErroreActivity::class.java).setup().get()
        assertTrue(mostra(a, "boom"))
        tocca(a, s(R.string.errore_continua))
        assertNull(ErroreAvvio.leggi(ctx))
        // Continuing must delete the report and start MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        // without a report the launcher forwards at once
        val b = Robolectric.buildActivity(ErroreActivity::class.java).setup().get()
        assertTrue(b.isFinishing)
    }

    @Test fun accessoConIlPortaleFinto() {
        // The portal is started and pointed to before MainActivity is built, so the login form
        // talks to it.
        val portale = PortaleFinto().avvia().punta()
        try {
            portale.conto("io@prova.it", "segreta", "Io")
            val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            scrivi(a, s(R.string.acc_email), "io@prova.it")
            scrivi(a, s(R.string.acc_password), "sbagliata")
            tocca(a, s(R.string.acc_entra))
            aspetta { mostra(a, s(R.string.acc_sbagliate)) }
            // A wrong password shows the error and leaves the app logged out.
            assertFalse(Accesso.fatto(ctx))
            scrivi(a, s(R.string.acc_password), "segreta")
            tocca(a, s(R.string.acc_entra))
            // The login button leaves the screen once the login succeeds.
            aspetta { !mostra(a, s(R.string.acc_entra)) }
            // The account name given to conto, followed by its level in brackets.
            assertEquals("Io (BASE)", Accesso.chi(ctx))
        } finally { portale.ferma() }
    }

    @Test fun demoArrivaAlTerminaleEAccendeLaNotifica() {
        val a = Prove.avvia()
        Prove.sorgente(a, R.string.src_demo)
        aspetta { a.terminale.contenuto().contains("Hello from the demo") }
        // Starting a source also starts ServizioSfondo, which carries the notification.
        val servizio = shadowOf(a.application).nextStartedService
        assertEquals(ServizioSfondo::class.java.name, servizio.component?.className)
    }

    @Test fun vistaSceltaDallEsitoEChipCheCambiaIlPredefinito() {
        val a = Prove.avvia()
        // Each call feeds one line through a new DemoSorgente, which replaces the previous source.
        fun manda(riga: String) {
            val f = File.createTempFile("riga", ".txt").apply { writeText(riga + "\n") }
            a.avvia(DemoSorgente(f, passoMs = 0))
        }
        manda("IW2ABC-9>APRS,WIDE1-1:!4527.50N/00911.40E>090/036 test")
        aspetta { mostra(a, s(R.string.tipo_aprs_pos)) }
        tocca(a, "TERM")
        assertEquals(Vista.TERMINALE, a.vista)
        // The chip saves its choice under a key named after the data kind, here APRS_POSIZIONE.
        assertEquals("TERMINALE", ctx.getSharedPreferences("ijvdisplay", 0).getString("vista_APRS_POSIZIONE", null))
        // Passing null puts the page back on automatic choice, so the next line picks the view
        // itself.
        a.mostraVista(null)
        manda("ACARS 131.725 .I-ABCD H1 report")
        // ACARS either moves to MESSAGGI or at least shows up on screen.
        aspetta { a.vista == Vista.MESSAGGI || mostra(a, "ACARS") }
        manda("IW2ABC-9>APRS,WIDE1-1:!4527.50N/00911.40E>090/036 test")
        // The saved choice now sends an APRS position straight to the terminal.
        aspetta { a.vista == Vista.TERMINALE }
    }
}
