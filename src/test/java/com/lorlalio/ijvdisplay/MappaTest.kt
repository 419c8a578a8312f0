/*
 * Checks the map page: markers built from APRS and AIS lines, the time bar that hides old targets,
 * the home position set by long press or typed in, and the home position written into RadioFinta.
 * Markers are MarkerRuotabile overlays keyed by title. Dialogs are confirmed through their
 * positive button, after which the main looper is idled so the click's work runs before the
 * asserts.
 */
package com.lorlalio.ijvdisplay

import android.app.AlertDialog
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import com.lorlalio.ijvdisplay.Prove.aspetta
import com.lorlalio.ijvdisplay.Prove.mostra
import com.lorlalio.ijvdisplay.Prove.tocca
import com.lorlalio.ijvdisplay.controfigure.OmbraUsbRadio
import com.lorlalio.ijvdisplay.controfigure.RadioFinta
import com.lorlalio.ijvdisplay.dati.LatLon
import com.lorlalio.ijvdisplay.dati.Posizione
import com.lorlalio.ijvdisplay.ingresso.DemoSorgente
import com.lorlalio.ijvdisplay.ingresso.Vista
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The map page: targets from APRS/AIS lines, the time bar, the home position, the position to the radio. */
@RunWith(RobolectricTestRunner::class)
class MappaTest {
    private val ctx = Prove.ctx()
    private fun s(id: Int) = ctx.getString(id)
    /**
     * Keys markers by title; if two share a title, only the last one is kept.
     */
    private fun segni(a: MainActivity) = a.map.overlays.filterIsInstance<MarkerRuotabile>().associateBy { it.title }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun ok() { dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }

    @Test fun righeDellaDemoDiventanoSegni() {
        val a = Prove.avvia()
        Prove.sorgente(a, R.string.src_demo)
        // Two APRS callsigns and one AIS MMSI from the demo.
        aspetta { segni(a).keys.containsAll(listOf("IK2XYZ", "IZ2QRS-7", "477553000")) }
        assertEquals(Vista.MAPPA, a.vista)
        val casa = segni(a).getValue("IK2XYZ").position
        assertEquals(45.5, casa.latitude, 1e-6); assertEquals(9.25, casa.longitude, 1e-6)
        val nave = segni(a).getValue("477553000").position
        assertEquals(47.5828, nave.latitude, 1e-3); assertEquals(-122.3458, nave.longitude, 1e-3)
    }

    @Test fun barraDelTempoNascondeIlVecchio() {
        val a = Prove.avvia()
        val f = File.createTempFile("mappa", ".txt").apply {
            // 4530.00N is 45.5° and 00915.00E is 9.25°, which gives the expected home marker
            // position.
            writeText("IK2XYZ>APRS,WIDE2-1:=4530.00N/00915.00E-Home\nIW2ABC-9>APRS,WIDE1-1:!4527.50N/00911.40E>090/036 Mobile\n")
        }
        a.avvia(DemoSorgente(f, passoMs = 0))
        aspetta { segni(a).size == 2 }
        // Moves IK2XYZ's last reception back by two hours.
        a.bersagli.lista.first { it.nome == "IK2XYZ" }.ultimoRxMs -= 2 * 3600_000L
        // At 900 the bar shows a 14-minute window, so the two-hour-old station is hidden.
        a.cursoreTempo.progress = 900
        assertEquals("14 m", a.scrittaTempo.text.toString())
        assertEquals(setOf("IW2ABC-9"), segni(a).keys)
        // a tap on the label puts the bar back to "all"
        val barra = a.pillolaTempo.parent as View
        // Two pixels inside the left edge of the label, so the tap lands on it.
        val x = a.pillolaTempo.left + 2f
        barra.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 20f, 0))
        barra.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 20f, 0))
        assertEquals(0, a.cursoreTempo.progress)
        assertEquals(2, segni(a).size)
    }

    @Test fun pressioneLungaMetteLaCasa() {
        val a = Prove.avvia()
        a.avvia(DemoSorgente(File.createTempFile("casa", ".txt").apply { writeText("IK2XYZ>APRS,WIDE2-1:=4530.00N/00915.00E-Home\n") }, passoMs = 0))
        aspetta { segni(a).size == 1 }
        a.mostraVista(Vista.MAPPA); idle()
        // The long-press overlay must be the first overlay on the map.
        val premi = a.map.overlays.first() as PressioneLungaOverlay
        // The press is at the centre of the map, so the new home must match mapCenter within
        // 0.01°.
        premi.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, a.map.width / 2f, a.map.height / 2f, 0), a.map)
        ok()
        val c = a.map.mapCenter
        assertEquals(c.latitude, a.mypos!!.lat, 0.01); assertEquals(c.longitude, a.mypos!!.lon, 0.01)
        // Home is saved under the "casa" key and reads back the same.
        assertEquals(a.mypos, Posizione.leggi(ctx.getSharedPreferences("ijvdisplay", 0).getString("casa", "")!!))
        // the callouts get the distance from the new home at once
        assertTrue(s(R.string.l_dist) in segni(a).getValue("IK2XYZ").snippet)
    }

    @Test fun casaScrittaOSbagliata() {
        val a = Prove.avvia()
        a.mostraVista(MainActivity.IMPOSTAZIONI)
        fun scrivi(t: String) {
            tocca(a, s(R.string.casa_pulsante))
            Prove.testi(dialogo().window!!.decorView).filterIsInstance<EditText>().first().setText(t)
            ok()
        }
        // JN45 as a locator: field J gives 0–20°E and square 4 gives 8–10°E; field N gives 40–50°N
        // and square 5 gives 45–46°N. The centre is 45.5, 9.0.
        scrivi("JN45")
        assertEquals(LatLon(45.5, 9.0), a.mypos)
        // Text that cannot be read shows casa_errore and leaves home unchanged.
        scrivi("non so")
        assertTrue(mostra(a, s(R.string.casa_errore)))
        assertEquals(LatLon(45.5, 9.0), a.mypos)
    }

    @Config(shadows = [OmbraUsbRadio::class])
    @Test fun posizioneScrittaNellaRadio() {
        val radio = RadioFinta.attacca(ctx)
        val a = Prove.avvia()
        aspetta { a.sorgenteAttuale() != null }
        // 45.5° is 45°30.00' (4530.00N); 9.19° is 9°11.40' (00911.40E).
        a.mypos = LatLon(45.5, 9.19)
        a.mostraVista(Vista.MAPPA)
        // The first press writes the position; the second finds the same one already in the radio.
        for (atteso in listOf(R.string.pos_scritta, R.string.pos_uguale)) {
            tocca(a, s(R.string.pos_pulsante))
            ok()
            aspetta { mostra(a, s(atteso)) }
            assertEquals("4530.00N/00911.40E", radio.posizioneScritta())
        }
        // Unplugging ends the source's reader before the next test's radio.
        radio.scollega()
    }
}
