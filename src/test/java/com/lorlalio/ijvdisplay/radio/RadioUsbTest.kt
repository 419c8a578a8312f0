package com.lorlalio.ijvdisplay.radio

import com.lorlalio.ijvdisplay.controfigure.OmbraUsbRadio
import com.lorlalio.ijvdisplay.controfigure.RadioFinta
import com.lorlalio.ijvdisplay.ingresso.Smistatore
import com.lorlalio.ijvdisplay.ingresso.StatoSorgente
import com.lorlalio.ijvdisplay.ingresso.UsbSorgente
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** UsbSorgente on the radio stand-in: data lines, the V6 command channel, the position write. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OmbraUsbRadio::class])
class RadioUsbTest {

    @Test fun datiComandiEPosizione() {
        val ctx = RuntimeEnvironment.getApplication()
        val radio = RadioFinta.attacca(ctx)
        val usb = UsbSorgente(ctx)
        val testi = StringBuffer()
        val stati = LinkedBlockingQueue<Pair<StatoSorgente, String>>()
        val smistatore = Smistatore().apply { suTesto = { testi.append(it) }; suStato = { s, m -> stati += s to m } }
        usb.avvia(smistatore)
        assertEquals(StatoSorgente.APERTA, stati.poll(1, TimeUnit.SECONDS)?.first)

        radio.invia("N0CALL>APRS,WIDE1-1:!4903.50N/07201.75W-Test\r\n")
        val fine = System.currentTimeMillis() + 3000
        while ("N0CALL>APRS" !in testi && System.currentTimeMillis() < fine) Thread.sleep(20)
        assertTrue(testi.toString(), "N0CALL>APRS,WIDE1-1:!4903.50N/07201.75W-Test" in testi)

        assertTrue(usb.apriComandi())
        val info = LinkV6(object : FiloRadio {
            override fun scrivi(dati: ByteArray) { assertTrue(usb.scrivi(dati)) }
            override fun leggi(attesaMs: Int) = usb.leggiComandi(attesaMs)
        }).info()!!
        usb.chiudiComandi()
        // The stand-in's INFO value 0xC0021706.
        assertEquals(listOf(6, 0x17, 2, 0, 0), listOf(info.formato, info.servizi, info.tabelle, info.variante, info.modello))
        assertTrue(info.collegamentoDati && info.uid && info.comandiModuli)

        assertTrue(OperazioniPosizione(usb).invia(45.5, 9.19))
        assertEquals("4530.00N/00911.40E", radio.posizioneScritta())

        radio.scollega()
        assertEquals(StatoSorgente.CHIUSA to "USB disconnected", stati.poll(3, TimeUnit.SECONDS))
    }
}
