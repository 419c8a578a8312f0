/*
 * Tests the FAX page. A chart arrives either live, framed by `#IJV WEFAX` control lines from a
 * demo file, or read from RadioFinta through the USB source. Then it is straightened, its levels
 * are set, and it is saved. The helpers flatten the page's view tree to find its single ImageView
 * and its SeekBars, and copy pixels out for comparison. leggiDallaRadio sets fine, which @After
 * runs to stop the USB source and unplug the radio before the next test.
 */
package com.lorlalio.ijvdisplay

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import com.lorlalio.ijvdisplay.Prove.aspetta
import com.lorlalio.ijvdisplay.Prove.mostra
import com.lorlalio.ijvdisplay.Prove.tocca
import com.lorlalio.ijvdisplay.controfigure.OmbraUsbRadio
import com.lorlalio.ijvdisplay.controfigure.RadioFinta
import com.lorlalio.ijvdisplay.ingresso.DemoSorgente
import com.lorlalio.ijvdisplay.ingresso.UsbSorgente
import com.lorlalio.ijvdisplay.ingresso.Vista
import com.lorlalio.ijvdisplay.wefax.CartaWefax
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The FAX page: a live chart, the radio's chart, straightening, levels and saving. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OmbraUsbRadio::class])
class FaxTest {
    private val ctx = Prove.ctx()
    private fun s(id: Int) = ctx.getString(id)

    /**
     * Walks the view tree depth first and returns every view, the root included.
     */
    private fun viste(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { viste(g.getChildAt(it)) } } ?: emptyList())
    private fun pagina(a: MainActivity) = viste(a.window.decorView.findViewWithTag<View>(Vista.FAX))
    /**
     * The page must hold exactly one ImageView, and it shows the chart as a bitmap.
     */
    private fun immagine(a: MainActivity): Bitmap =
        (pagina(a).filterIsInstance<ImageView>().single().drawable as BitmapDrawable).bitmap
    private fun punti(b: Bitmap) = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
    /**
     * Names of the files saved in the app's own Pictures folder.
     */
    private fun salvati(a: MainActivity) = a.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.list()!!.toSet()

    /**
     * Clean-up set by leggiDallaRadio and run after each test; it does nothing by default.
     */
    private var fine: () -> Unit = {}
    @After fun stacca() = fine()

    @Test fun faxInDirettaDaRigheDiControlloEBlocchi() {
        val a = Prove.avvia()
        // Four rows of 64 bytes; k*60 + 3x wraps into a byte, so the rows differ from one another.
        val righe = List(4) { k -> ByteArray(64) { x -> (k * 60 + x * 3).toByte() } }
        val f = File.createTempFile("fax", ".txt")
        // A start line (number 7, width 64, ioc 40, 90 LPM), then for each row a header followed
        // by its 64 raw bytes with no newline, then an end line that counts 3 good lines.
        f.outputStream().use { o ->
            o.write("#IJV WEFAX start n=7 w=64 ioc=40 lpm=90\n".toByteArray())
            righe.forEachIndexed { k, r -> o.write("#IJV WEFAX line k=$k len=64\n".toByteArray()); o.write(r) }
            o.write("#IJV WEFAX end good=3\n".toByteArray())
        }
        a.avvia(DemoSorgente(f, passoMs = 0))
        aspetta { mostra(a, s(R.string.fax_appena)) }
        assertEquals(Vista.FAX, a.vista)
        // The heading shows the chart number, the good lines and the LPM.
        assertTrue(mostra(a, "No. 7   3 lines   90 LPM"))
        // Three good lines, each point drawn twice across (round(40·π / 64) = 2).
        val b = immagine(a)
        assertEquals(128 to 3, b.width to b.height)
        for (k in 0 until 3) for (x in 0 until 64)
            // Only the three good rows are drawn. Pixel 2x+1 is the second copy of point x, and
            // its blue channel holds the unsigned byte.
            assertEquals(righe[k][x].toInt() and 0xFF, Color.blue(b.getPixel(2 * x + 1, k)))
    }

    private fun leggiDallaRadio(): Pair<MainActivity, RadioFinta> {
        val a = Prove.avvia()
        val radio = RadioFinta.attacca(a)
        // The USB source reads from RadioFinta, which is attached just before.
        a.avvia(UsbSorgente(a))
        aspetta { a.sorgenteAttuale() != null }
        // The old source would read from the next test's radio: stop it and unplug.
        fine = { a.sorgenteAttuale()?.ferma(); radio.scollega() }
        a.mostraVista(Vista.FAX)
        tocca(a, s(R.string.fax_leggi))
        aspetta { mostra(a, s(R.string.fax_salvato)) }
        return a to radio
    }

    @Test fun faxLettoDallaRadio() {
        val (a, radio) = leggiDallaRadio()
        assertTrue(mostra(a, "No. 1   40 lines   120 LPM"))
        val b = immagine(a)
        assertEquals(CartaWefax.W * 2 to 40, b.width to b.height)
        // Row 0 of the stand-in's chart: byte 0 all set (points 0..7 white), byte 1 clear.
        assertEquals(Color.WHITE, b.getPixel(15, 0))
        assertEquals(Color.BLACK, b.getPixel(16, 0))
        // The chart is saved once, under a name built from CartaWefax.impronta of the radio's file
        // (68, 0) over 40 lines.
        assertEquals(setOf("WEFAX_" + CartaWefax.impronta(radio.fileDi(68, 0)!!, 40) + ".png"), salvati(a))
    }

    @Test fun raddrizzaLivelliESalvaUnaVolta() {
        val (a, _) = leggiDallaRadio()
        val originale = punti(immagine(a))
        // The stand-in's stripes jump 8 points every 8 lines: between neighbours there is no slope.
        tocca(a, s(R.string.fax_proposta))
        aspetta { mostra(a, s(R.string.fax_no_inclinazione)) }
        // The page's three seek bars in order: the first sets the slope and the third the light;
        // the middle one is not used here.
        val (pendenza, _, luce) = pagina(a).filterIsInstance<SeekBar>()
        // Moving the slope bar by 150 steps shows a slope of 1.50.
        pendenza.progress += 150
        assertTrue(mostra(a, "Slope: 1.50"))
        val dritta = punti(immagine(a))
        assertFalse(dritta.contentEquals(originale))
        // 40 steps above the middle of the light bar.
        luce.progress = 128 + 40
        assertFalse(punti(immagine(a)).contentEquals(dritta))
        tocca(a, s(R.string.fax_salva_dritto))
        assertTrue(mostra(a, s(R.string.fax_dritto_salvato)))
        // Two files: the chart read from the radio and the straightened one.
        assertEquals(2, salvati(a).size)
        tocca(a, s(R.string.fax_salva_dritto))
        // Saving the same straightened chart again only shows fax_gia and writes no new file.
        assertTrue(mostra(a, s(R.string.fax_gia)))
        assertEquals(2, salvati(a).size)
    }
}
