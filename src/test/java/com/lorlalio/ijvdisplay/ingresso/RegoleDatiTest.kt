/*
 * Checks the decoding rules with plain JUnit, without Robolectric: Smistatore's line classes and
 * sized blocks, Riconoscitore's choice of Vista, AprsParser and Ais. smista registers one
 * collector for every TipoMessaggio and feeds each array as a separate onByte call. It returns the
 * Smistatore together with the messages in arrival order. Splitting input across arrays exercises
 * how a block is carried over chunk boundaries.
 */
package com.lorlalio.ijvdisplay.ingresso

import com.lorlalio.ijvdisplay.ais.Ais
import com.lorlalio.ijvdisplay.aprs.AprsPacchetto
import com.lorlalio.ijvdisplay.aprs.AprsParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the data jobs rest on: line kinds, blocks, view choice, APRS and AIS decoding. */
class RegoleDatiTest {

    private fun smista(vararg parti: ByteArray): Pair<Smistatore, List<Messaggio>> {
        val s = Smistatore()
        val arrivati = ArrayList<Messaggio>()
        TipoMessaggio.values().forEach { t -> s.registra(t) { arrivati += it } }
        // Each array is one chunk, passed with its full size as the count.
        parti.forEach { s.onByte(it, it.size) }
        return s to arrivati
    }

    @Test fun smistatoreClassificaLeRighe() {
        val (_, m) = smista(("N0CALL>APRS,WIDE1-1:!4903.50N/07201.75W-Test\r\n" +
            "!AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TKH,0*5C\n" +
            "ACARS 131.725 .N123AB H1 hello\n" +
            "DSC 156.525 DISTRESS 123456789\n" +
            "#IJV RADAR src=X\n" +
            "just some text\n").toByteArray())
        // ACARS and DSC both come out as MESSAGGIO, the #IJV line as CONTROLLO, and free text as
        // TESTO.
        assertEquals(listOf(TipoMessaggio.APRS, TipoMessaggio.AIS, TipoMessaggio.MESSAGGIO,
            TipoMessaggio.MESSAGGIO, TipoMessaggio.CONTROLLO, TipoMessaggio.TESTO), m.map { it.tipo })
    }

    @Test fun bloccoDichiaratoPrendeEsattamenteNByte() {
        // The bytes hold LF (10), CR (13), '#' (35) and 0, so only a count of len=5 can keep them
        // together as one block.
        val dati = byteArrayOf(10, 13, 35, 0, 10)
        val (_, m) = smista("#IJV SSTV img len=5\n".toByteArray(), dati, "after\n".toByteArray())
        val b = m.filterIsInstance<Messaggio.Binario>().single()
        assertTrue(b.dati.contentEquals(dati))
        assertEquals("#IJV SSTV img len=5", b.annuncio)
        // The line after the block is parsed as an ordinary line again.
        assertEquals("after", (m.last() as Messaggio.Riga).testo)
    }

    @Test fun rigaTroppoLungaScartata() {
        // A line of MAX_RIGA + 1 characters is counted once in scarti, and the next line still
        // arrives.
        val (s, m) = smista(("x".repeat(Smistatore.MAX_RIGA + 1) + "\nok\n").toByteArray())
        assertEquals(1, s.scarti)
        assertEquals(listOf("ok"), m.map { (it as Messaggio.Riga).testo })
    }

    @Test fun riconoscitoreSceglieLaVista() {
        val r = Riconoscitore()
        assertEquals(Vista.MAPPA, r.mangia("N0CALL>APRS:!4903.50N/07201.75W-Test\n")?.vista)
        assertEquals(Vista.MESSAGGI, r.mangia("ACARS 131.725 .N123AB H1 hello\n")?.vista)
        val e = r.mangia("#IJV SSTV freq=14230000\n")
        assertEquals(Vista.SSTV, e?.vista)
        assertEquals(TipoDato.SSTV, TipoDato.di(e!!))
        // an explicit header holds until its END: APRS lines do not move it
        assertEquals(null, r.mangia("N0CALL>APRS:!4903.50N/07201.75W-Test\n"))
        // the radio's banner, still without its newline, is no free text
        assertEquals(null, Riconoscitore().mangia("IJV V2.1 ready"))
    }

    @Test fun aprsPosizioneEMessaggio() {
        val p = AprsParser.parse("N0CALL>APRS,WIDE1-1:!4903.50N/07201.75W-Test")
        assertNotNull(p)
        // 4903.50N is 49 + 3.50/60 = 49.0583, and 07201.75W is -(72 + 1.75/60) = -72.0292.
        assertEquals(49.0583, p!!.lat, 1e-3)
        assertEquals(-72.0292, p.lon, 1e-3)
        // a weather station with unknown wind keeps the rest of its weather
        val wx = AprsParser.parse("N0CALL>APRS:!4903.50N/07201.75W_.../...g005t077h50b10120")
        // t077 is 77 °F, and (77 - 32) * 5 / 9 = 25.0 °C.
        assertTrue(wx!!.meteo!!.contains("25.0°C"))
        val t = AprsParser.leggi("N0CALL>APRS::DEST     :Hello{1") as AprsPacchetto.Testo
        // The addressee field is padded to nine characters, hence the trim; "{1" after the text is
        // the message number.
        assertEquals("DEST", t.a.trim())
        assertTrue(t.testo.startsWith("Hello"))
    }

    @Test fun aisRapportoDiPosizione() {
        val e = Ais().leggi("!AIVDM,1,1,,B,177KQJ5000G?tO`K>RA1wUbN0TKH,0*5C")
        assertNotNull(e)
        assertTrue(e!!.posizione)
        assertEquals(477553000L, e.nave.mmsi)
    }
}
