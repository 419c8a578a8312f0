package com.lorlalio.ijvdisplay

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import com.lorlalio.ijvdisplay.Prove.aspetta
import com.lorlalio.ijvdisplay.Prove.mostra
import com.lorlalio.ijvdisplay.Prove.tocca
import com.lorlalio.ijvdisplay.controfigure.OmbraUsbRadio
import com.lorlalio.ijvdisplay.controfigure.RadioFinta
import com.lorlalio.ijvdisplay.ingresso.UsbSorgente
import com.lorlalio.ijvdisplay.ingresso.Vista
import com.lorlalio.ijvdisplay.sstv.Galleria
import java.io.File
import java.util.zip.CRC32
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The SSTV page on the radio stand-in, as far as the blanked literals in sstv/ let each job go. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OmbraUsbRadio::class])
class SstvTest {
    private val ctx = Prove.ctx()
    private fun s(id: Int) = ctx.getString(id)
    private val radio = RadioFinta.attacca(ctx)
    /** What Sstv.impronta throws: its hex format is blanked, so "".substring(0, 10). */
    private val improntaVuota = runCatching { "".substring(0, 10) }.exceptionOrNull()!!.message!!

    @After fun stacca() = radio.scollega()

    private fun apri(radioAccesa: Boolean = true): MainActivity {
        val a = Prove.avvia()
        // the radio is attached before the start, so the app opens it by itself
        if (radioAccesa) aspetta { a.sorgenteAttuale() != null } else a.sorgente?.ferma()
        a.mostraVista(Vista.SSTV)
        return a
    }

    /** Taps [t], then the positive button of the confirmation it opens. */
    private fun conferma(a: Activity, t: String) {
        tocca(a, t)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun png(f: File) = f.apply {
        parentFile?.mkdirs()
        outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun letturaDelloStato() {
        val senza = apri(false)
        tocca(senza, s(R.string.sstv_leggi))
        // with no source open the job is refused before the radio is taken
        assertTrue(mostra(senza, s(R.string.sstv_e_no_radio)))
        val a = apri()
        radio.foto = null
        tocca(a, s(R.string.sstv_leggi))
        // the module answers its status, then refuses the read of an empty photo
        aspetta { mostra(a, s(R.string.sstv_e_no_foto)) }
    }

    @Test fun letturaDellaFotoSiFermaAllImpronta() {
        val a = apri()
        tocca(a, s(R.string.sstv_leggi))
        // status and header are read; the gallery lookup of the header stops in Sstv.impronta
        aspetta { mostra(a, improntaVuota) }
        assertTrue(mostra(a, s(R.string.sstv_galleria_vuota)))
        assertTrue(Prove.testo(a, s(R.string.sstv_leggi))!!.isEnabled)
    }

    @Test fun cancellazione() {
        val a = apri()
        conferma(a, s(R.string.sstv_cancella_radio))
        // the photo is saved before deleting: that stops in Sstv.impronta, so it stays in the radio
        aspetta { mostra(a, improntaVuota) }
        assertNotNull(radio.foto)
        radio.foto = ByteArray(4096) { -1 }
        conferma(a, s(R.string.sstv_cancella_radio))
        // an erased photo area has no measures, so there is nothing to save and 'C' goes through
        aspetta { mostra(a, s(R.string.sstv_cancellata_radio)) }
        assertNull(radio.foto)
    }

    @Test fun invioDiUnImmagineScelta() {
        ctx.getSharedPreferences("ijvdisplay", 0).edit().putString("igate_qra", "IW2ABC").commit()
        val a = apri()
        assertNotNull(Prove.testo(a, "IW2ABC"))
        tocca(a, s(R.string.sstv_camera))
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertTrue(mostra(a, s(R.string.sstv_camera_errore)))
        tocca(a, s(R.string.sstv_scegli))
        val scelta = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, scelta.action)
        val f = png(File(ctx.cacheDir, "scelta.png"))
        shadowOf(a).receiveResult(scelta, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        aspetta { mostra(a, s(R.string.sstv_immagine_pronta)) }
        val prima = radio.foto
        tocca(a, s(R.string.sstv_invia))
        // Sstv.codifica writes a blanked signature, so the preview can't read the file back and
        // the send stops before its confirmation: nothing reaches the radio
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(prima, radio.foto)
    }

    @Test fun menuDellaGalleria() {
        val f = png(File(Galleria(ctx).cartella, "foto_prova.png"))
        val a = apri(false)
        fun menu(voce: Int) {
            (Prove.testo(a, f.name)!!.parent as android.view.View).performLongClick()
            shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(voce)
        }
        menu(1)
        val invio = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = invio.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals(FileProvider.AUTORITA, uri.authority)
        // (openInputStream would need java.io opened to Robolectric's ParcelFileDescriptor shadow)
        assertEquals("image/png", ctx.contentResolver.getType(uri))
        ctx.contentResolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(f.name, it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(f.length(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        menu(2)
        val dove = File(ctx.cacheDir, "salvata.png")
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(dove)))
        assertArrayEquals(f.readBytes(), dove.readBytes())
    }

    @Test fun immagineSpintaSiFermaAlFormato() {
        val a = apri()
        val dati = ByteArray(64 * 48 * 3 / 2) { it.toByte() }
        val crc = CRC32().apply { update(dati) }.value.toString(16)
        radio.inviaFile("#IJV SSTV img len=${dati.size} w=64 h=48 mode=R36\n".toByteArray() + dati +
            "\n#IJV SSTV img end crc=$crc\n".toByteArray())
        // the block reaches VistaSstv with a good CRC; Sstv.daBlocco's blanked keys reject it
        aspetta { mostra(a, s(R.string.sstv_formato)) }
        assertFalse(mostra(a, s(R.string.sstv_crc_rovinata)))
    }
}
