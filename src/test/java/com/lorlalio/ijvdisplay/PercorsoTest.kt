/*
 * Tests the radio's track on the map page. Opening the USB source sends `?TRACK`, and the answer
 * draws the track. The track can then be read from RadioFinta, deleted both in the radio and on
 * the map, and exported as GPX through a document picker. Dots are found by drawing the single
 * PercorsoOverlay on a Canvas that records circle centres, then compared with the map projection
 * of known coordinates at a fixed zoom. @After unplugs the radio so the source's reader stops.
 */
package com.lorlalio.ijvdisplay

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.net.Uri
import android.os.Looper
import com.lorlalio.ijvdisplay.Prove.aspetta
import com.lorlalio.ijvdisplay.Prove.mostra
import com.lorlalio.ijvdisplay.Prove.tocca
import com.lorlalio.ijvdisplay.controfigure.OmbraUsbRadio
import com.lorlalio.ijvdisplay.controfigure.RadioFinta
import com.lorlalio.ijvdisplay.ingresso.UsbSorgente
import com.lorlalio.ijvdisplay.ingresso.Vista
import com.lorlalio.ijvdisplay.percorso.Percorso
import com.lorlalio.ijvdisplay.percorso.PercorsoOverlay
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The radio's track on the map page: live from `?TRACK`, read and deleted in the radio, exported as GPX. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OmbraUsbRadio::class])
class PercorsoTest {
    private val ctx = Prove.ctx()
    private fun s(id: Int, vararg a: Any) = ctx.getString(id, *a)
    private lateinit var a: MainActivity
    private var radio: RadioFinta? = null

    @After fun fine() { radio?.scollega() } // ends the source's reader, which would read the next test's radio

    /** The pixels where the track overlay puts its dots: the start of each segment and the last point. */
    private fun puntini(): Set<Point> {
        val visti = HashSet<Point>()
        // Records each circle centre, truncated to whole pixels; every other drawing call does
        // nothing.
        val tela = object : Canvas() {
            override fun drawCircle(x: Float, y: Float, r: Float, p: Paint) { visti += Point(x.toInt(), y.toInt()) }
        }
        a.map.overlays.filterIsInstance<PercorsoOverlay>().single().draw(tela, a.map.projection)
        return visti
    }

    /**
     * Projects the coordinates with the map's current projection; a set, so order does not matter.
     */
    private fun pixel(vararg p: Pair<Double, Double>) = p.map { a.map.projection.toPixels(GeoPoint(it.first, it.second), null) }.toSet()

    /** Opens the radio on the map page; its answer to `?TRACK` draws the stand-in's track (two segments). */
    private fun apri(): RadioFinta {
        a = Prove.avvia()
        val r = RadioFinta.attacca(ctx).also { radio = it }
        a.avvia(UsbSorgente(a))
        a.mostraVista(Vista.MAPPA)
        // The zoom is fixed before waiting, so the dots and the expected pixels use the same
        // projection.
        a.map.controller.setZoom(16.0)
        aspetta { puntini() == pixel(45.0 to 9.0, 45.003 to 9.004) }
        return r
    }

    /** Picks one of the track button's choices. */
    private fun scegli(voce: Int) {
        tocca(a, s(R.string.trk_pulsante))
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        // Finds the list item whose text matches the chosen string.
        shadowOf(d).clickOnItem((0 until d.listView.adapter.count).first { d.listView.adapter.getItem(it) == s(voce) })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun rispostaATrackDisegnaIlPercorso() {
        apri()
        // Opening sends ?TRACK to the radio and nothing else.
        assertEquals(listOf("?TRACK"), radio!!.ricevute())
        assertEquals("the TRACK lines pick no view", Vista.MAPPA, a.vista)
    }

    @Test fun percorsoLettoDallaRadio() {
        val r = apri()
        // Two points 0.002° of latitude apart, the second 3,725,000 ms after the first.
        r.mettiPercorso(RadioFinta.recordPercorso(44.0, 8.0, 10, ORA, true),
            RadioFinta.recordPercorso(44.002, 8.0, 12, ORA + 3_725_000, false))
        scegli(R.string.trk_leggi)
        // Two points; 0.002° of latitude is about 0.222 km; 3,725 s is 1:02:05.
        aspetta(30_000) { mostra(a, s(R.string.trk_figure, 2, 0.222, "1:02:05")) }
        assertEquals(pixel(44.0 to 8.0, 44.002 to 8.0), puntini())
    }

    @Test fun cancellaSvuotaRadioEMappa() {
        val r = apri()
        scegli(R.string.trk_cancella)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After deleting: no points, zero distance and no duration.
        aspetta(30_000) { mostra(a, s(R.string.trk_figure, 0, 0.0, "--")) }
        // A missing file counts as empty, so zero records.
        assertEquals(0, Percorso.recordScritti(r.fileDi(Percorso.PROPRIETARIO, Percorso.NUMERO) ?: ByteArray(0)))
        assertTrue(puntini().isEmpty())
    }

    @Test fun esportaGpx() {
        apri()
        val gpx = ByteArrayOutputStream()
        val u = Uri.parse("content://documenti/track.gpx")
        // The output must be registered before the picker's result comes back.
        shadowOf(a.contentResolver).registerOutputStream(u, gpx)
        scegli(R.string.trk_esporta)
        val chiesta = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, chiesta.intent.action)
        shadowOf(a).receiveResult(chiesta.intent, Activity.RESULT_OK, Intent().setData(u))
        assertTrue(mostra(a, s(R.string.salvato)))
        val punti = Regex("<trkpt lat=\"([-.0-9]+)\" lon=\"([-.0-9]+)\"").findAll(gpx.toString()).map { it.groupValues[1] + " " + it.groupValues[2] }
        // Each GPX point is written with six decimals, in track order.
        assertEquals(listOf("45.000000 9.000000", "45.001000 9.001000", "45.003000 9.004000"), punti.toList())
    }

    /**
     * A fixed base time; only the offset between records matters.
     */
    private companion object { const val ORA = 1_780_000_000_000L }
}
