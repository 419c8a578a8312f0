package com.lorlalio.ijvdisplay

import com.lorlalio.ijvdisplay.Prove.aspetta
import com.lorlalio.ijvdisplay.Prove.mostra
import com.lorlalio.ijvdisplay.Prove.tocca
import com.lorlalio.ijvdisplay.ingresso.DemoSorgente
import com.lorlalio.ijvdisplay.ingresso.Vista
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RadarTest {
    private val ctx = Prove.ctx()
    private fun s(id: Int) = ctx.getString(id)

    @Test fun centroDallaDemoElencoConDistanzaEDirezionePoiPulisci() {
        val a = Prove.avvia()
        a.avvia(DemoSorgente(File("src/main/assets/demo.txt"), passoMs = 0))
        // #IJV RADAR picks the page; its src/lat/lon set the centre, #IJV GPS the GPS line
        aspetta { mostra(a, s(R.string.radar_pos_gps) + "  JN45ol") }
        assertEquals(Vista.RADAR, a.vista)
        assertTrue(mostra(a, "GPS  3D  9 sat  120 m"))
        // stations heard before and after the centre, with distance and direction from it
        aspetta { mostra(a, s(R.string.stato_modulo_chiuso)) && mostra(a, "655 m  E ") }
        assertTrue(mostra(a, "IW2ABC-9") && mostra(a, "IZ2QRS-7"))
        assertTrue(mostra(a, "6.1 km  NE ") && mostra(a, "9.5 km  SW "))
        tocca(a, s(R.string.radar_pulisci))
        assertTrue(mostra(a, s(R.string.radar_attesa)))
        assertFalse(mostra(a, "IW2ABC-9"))
    }
}
