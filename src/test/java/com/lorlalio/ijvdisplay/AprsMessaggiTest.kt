/*
 * Checks how APRS, ACARS and DSC lines reach the APRS and Messages pages of MainActivity under
 * Robolectric. Each test starts the app with Prove.avvia, feeds lines through a DemoSorgente with
 * no delay between lines, and waits with aspetta until the page shows the result. The first test
 * runs the bundled demo and then one more line, and checks the station list order. The second
 * checks the colour spans that tell the three message kinds apart.
 */
package com.lorlalio.ijvdisplay

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import com.lorlalio.ijvdisplay.Prove.aspetta
import com.lorlalio.ijvdisplay.Prove.mostra
import com.lorlalio.ijvdisplay.ingresso.DemoSorgente
import com.lorlalio.ijvdisplay.ingresso.Messaggi
import com.lorlalio.ijvdisplay.ingresso.Vista
import com.lorlalio.ijvdisplay.ui.Stile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AprsMessaggiTest {
    private val ctx = Prove.ctx()
    private fun s(id: Int) = ctx.getString(id)
    /**
     * Writes the given lines to a fresh temporary file, each followed by a newline, the last one
     * too, so every line ends the same way.
     */
    private fun file(vararg righe: String) = File.createTempFile("righe", ".txt").apply { writeText(righe.joinToString("\n", postfix = "\n")) }

    @Test fun stazioniDellaDemoPiuRecentiPrima() {
        val a = Prove.avvia()
        a.mostraVista(Vista.APRS)
        assertTrue(mostra(a, s(R.string.aprs_attesa)))
        // DemoSorgente takes a File, so the demo asset is first copied out to filesDir.
        val demo = File(ctx.filesDir, "demo.txt").apply { writeBytes(ctx.assets.open("demo.txt").readBytes()) }
        a.avvia(DemoSorgente(demo, passoMs = 0))
        aspetta { a.terminale.contenuto().contains("END RADAR") }
        // This station sends no position and is heard last, so it must head the list and show the
        // no-position label.
        a.avvia(DemoSorgente(file("IZ9ZZZ>APRS:>on the air"), passoMs = 0))
        a.mostraVista(Vista.APRS)
        aspetta { mostra(a, s(R.string.aprs_senza_posizione)) }
        val pagina = a.window.decorView.findViewWithTag<View>(Vista.APRS)
        // Keeps only texts shaped like callsigns (an I, letters or digits, an optional -SSID),
        // which drops headings and details from the comparison.
        val nomi = Prove.testi(pagina).map { it.text.toString() }.filter { it.matches(Regex("I[A-Z0-9]+(-\\d+)?")) }
        assertEquals(listOf("IZ9ZZZ", "IW2ABC-9", "IK2XYZ", "IZ2QRS-7"), nomi)
        assertTrue(mostra(a, "Demo home station"))
    }

    @Test fun acarsDscEMessaggioAprsNeiMessaggi() {
        val a = Prove.avvia()
        val testo = (a.window.decorView.findViewWithTag<View>(Vista.MESSAGGI) as ScrollView).getChildAt(0) as TextView
        assertEquals(s(R.string.msg_attesa), testo.hint)
        val dsc = "DSC 156.525 DISTRESS MMSI 247123456 pos 45.40N 9.10E undesignated"
        a.avvia(DemoSorgente(file("ACARS 131.725 .I-ABCD H1 report", dsc, "IK2XYZ>APRS::IW2ABC-9 :Hello there{01"), passoMs = 0))
        aspetta { testo.text.contains("Hello there") }
        val t = testo.text as Spanned
        // Sorting the spans by their start puts the colours in line order: ACARS, then DSC, then
        // APRS.
        val colori = t.getSpans(0, t.length, ForegroundColorSpan::class.java).sortedBy { t.getSpanStart(it) }.map { it.foregroundColor }
        assertEquals(3, colori.size)
        assertTrue(t.startsWith("ACARS"))
        assertTrue(t.contains("APRS IK2XYZ > IW2ABC-9"))
        // The distress heading is red exactly when Messaggi marks the line as soccorso.
        assertEquals(Messaggi.leggi(dsc, "")!!.soccorso, colori[1] == Stile.ROSSO)
        assertTrue(colori[0] != Stile.ROSSO && colori[2] != Stile.ROSSO)
    }
}
