/*
 * Checks ServerMappe against PortaleFinto with a PRO account. The byte count reported by peso must
 * equal the size of what scarica returns, and MappaV6.leggi must parse those bytes. The parsed
 * file must keep the zone's south-west corner, and its width and height must be within 0.5 km of
 * the zone's. The third constructor argument collects each reported level, and PRO is expected
 * exactly once.
 */
package com.lorlalio.ijvdisplay.mappe

import com.lorlalio.ijvdisplay.controfigure.PortaleFinto
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The app's ServerMappe against the map server stand-in: a PRO account's weight and map file. */
class ServerMappeTest {
    private val portale = PortaleFinto().avvia().punta()
    private val livelli = ArrayList<String>()
    private val zona = ZonaMappa(45.0, 9.0, 45.05, 9.07)

    private fun server(password: String) = ServerMappe("1.0", { "io@prova.it" to password }, { livelli += it })

    @After fun fine() = portale.ferma()

    @Test fun conProLaMappaCreataEValida() {
        portale.conto("io@prova.it", "segreta", livello = "PRO")
        val s = server("segreta")
        val peso = s.peso(zona)
        val dati = s.scarica(zona)
        assertEquals(peso.byte, dati.size)
        val info = requireNotNull(MappaV6.leggi(dati)) { "not a map file" }
        assertEquals(45.0, info.sud, 1e-6)
        assertEquals(9.0, info.ovest, 1e-6)
        assertEquals(zona.larghezzaKm, info.larghezzaKm, 0.5)
        assertEquals(zona.altezzaKm, info.altezzaKm, 0.5)
        assertEquals(listOf("PRO"), livelli)
    }
}
