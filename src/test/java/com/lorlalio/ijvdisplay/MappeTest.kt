/*
 * Exercises the maps page and the account through MainActivity, with PortaleFinto, ServerMappe,
 * ChiaviFinte and RadioFinta. A zone chosen by dragging on the map is refused without PRO. A file
 * from the phone is checked, saved again and written into the radio; the second write of the same
 * file sends no pieces. Logging out returns to the login form. File pickers are answered through
 * the shadow activity with content URIs registered on the shadow resolver.
 */
package com.lorlalio.ijvdisplay

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.lorlalio.ijvdisplay.Prove.aspetta
import com.lorlalio.ijvdisplay.Prove.mostra
import com.lorlalio.ijvdisplay.Prove.scrivi
import com.lorlalio.ijvdisplay.Prove.tocca
import com.lorlalio.ijvdisplay.controfigure.ChiaviFinte
import com.lorlalio.ijvdisplay.controfigure.OmbraUsbRadio
import com.lorlalio.ijvdisplay.controfigure.PortaleFinto
import com.lorlalio.ijvdisplay.controfigure.RadioFinta
import com.lorlalio.ijvdisplay.dati.LatLon
import com.lorlalio.ijvdisplay.ingresso.UsbSorgente
import com.lorlalio.ijvdisplay.mappe.MappaV6
import com.lorlalio.ijvdisplay.mappe.ServerMappe
import com.lorlalio.ijvdisplay.mappe.ZonaMappa
import com.lorlalio.ijvdisplay.ui.Accesso
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The maps page and the account through MainActivity, the map server and the radio stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OmbraUsbRadio::class])
class MappeTest {
    private val ctx = Prove.ctx()
    /**
     * getString with format arguments, for strings that take a file name or an account.
     */
    private fun s(id: Int, vararg a: Any) = ctx.getString(id, *a)
    private val portale = PortaleFinto().avvia().punta()

    /**
     * ChiaviFinte is installed before each test and removed after it.
     */
    @Before fun prima() = ChiaviFinte.installa()
    @After fun fine() { portale.ferma(); ChiaviFinte.togli() }

    private fun documento(nome: String) = Uri.parse("content://documenti/$nome")

    /** Answers the file picker the page opened with the document [nome]; returns the picker's action. */
    private fun scelto(a: Activity, nome: String): String? {
        val r = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, Intent().setData(documento(nome)))
        return r.intent.action
    }

    private fun conferma() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Every view in the tree depth first, the root included.
     */
    private fun viste(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { viste(g.getChildAt(it)) } } ?: emptyList())

    @Test fun zonaSenzaProFinisceInNoPro() {
        // An account with no level given.
        portale.conto("io@prova.it", "segreta")
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        scrivi(a, s(R.string.acc_email), "io@prova.it")
        scrivi(a, s(R.string.acc_password), "segreta")
        tocca(a, s(R.string.acc_entra))
        aspetta { !mostra(a, s(R.string.acc_entra)) }
        a.mypos = LatLon(45.46, 9.19)
        tocca(a, s(R.string.home_mappe))
        tocca(a, s(R.string.mappe_seleziona))
        // The only MapView currently on screen.
        val mappa = viste(a.window.decorView).filterIsInstance<MapView>().single { it.isShown }
        // A diagonal drag from (20,20) through (70,70) to (120,120) marks a zone.
        for ((azione, d) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 50f, MotionEvent.ACTION_UP to 100f))
            mappa.dispatchTouchEvent(MotionEvent.obtain(0, 0, azione, 20f + d, 20f + d, 0))
        aspetta { mostra(a, s(R.string.mappe_no_pro)) }
    }

    @Test fun fileDelTelefonoRifiutatoSalvatoEScrittoNellaRadio() {
        // PRO given by the test, only to have a real map file to load from the phone
        portale.conto("pro@prova.it", "segreta", livello = "PRO")
        // Downloads a real map for a small zone with the PRO account's credentials.
        val carta = ServerMappe("1.0", { "pro@prova.it" to "segreta" }, {}).scarica(ZonaMappa(45.0, 9.0, 45.05, 9.07))
        val a = Prove.avvia()
        val documenti = shadowOf(a.contentResolver)
        // A text file and the map as readable documents, and salvata.bin as a writable one.
        documenti.registerInputStream(documento("nota.txt"), "not a map".byteInputStream())
        documenti.registerInputStream(documento("carta.bin"), carta.inputStream())
        val salvata = ByteArrayOutputStream().also { documenti.registerOutputStream(documento("salvata.bin"), it) }
        val radio = RadioFinta.attacca(ctx)
        a.avvia(UsbSorgente(a))
        aspetta { a.sorgenteAttuale() != null }
        tocca(a, s(R.string.home_mappe))

        tocca(a, s(R.string.mappe_scegli))
        // Choosing a file opens the picker with ACTION_OPEN_DOCUMENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, scelto(a, "nota.txt"))
        assertTrue(mostra(a, s(R.string.mappe_non_mappa, "nota.txt")))
        // After a rejected file, the write button stays disabled.
        assertFalse(Prove.testo(a, s(R.string.mappe_scrivi))!!.isEnabled)

        tocca(a, s(R.string.mappe_scegli))
        scelto(a, "carta.bin")
        tocca(a, s(R.string.mappe_salva))
        // Saving asks for a new document, and the bytes written match the map exactly.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, scelto(a, "salvata.bin"))
        assertTrue(mostra(a, s(R.string.mappe_salvata)))
        assertArrayEquals(carta, salvata.toByteArray())

        // Writes twice, reading the radio's running count of pieces after each write.
        val pezzi = (0..1).map {
            tocca(a, s(R.string.mappe_scrivi))
            conferma()
            aspetta(30_000) { mostra(a, s(R.string.mappe_scritta)) }
            radio.pezziScritti
        }
        // The map lands in the radio under MappaV6's owner and number.
        assertArrayEquals(carta, radio.fileDi(MappaV6.PROPRIETARIO, MappaV6.NUMERO))
        assertTrue(pezzi[0] > 0)
        assertEquals("the second write transfers nothing", pezzi[0], pezzi[1])
        radio.scollega() // ends the source's reader, which would read the next test's radio
    }

    @Test fun esciTornaAllAccesso() {
        val a = Prove.avvia()
        tocca(a, s(R.string.imp_pulsante))
        // The settings page shows the logged-in account from Accesso.chi.
        assertTrue(mostra(a, s(R.string.acc_account, Accesso.chi(ctx))))
        tocca(a, s(R.string.acc_esci))
        conferma()
        // Confirming logout leaves the app logged out and shows the login form.
        assertFalse(Accesso.fatto(ctx))
        assertTrue(mostra(a, s(R.string.acc_entra)))
    }
}
