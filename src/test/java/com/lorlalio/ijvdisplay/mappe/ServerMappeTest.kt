package com.lorlalio.ijvdisplay.mappe

import com.lorlalio.ijvdisplay.R
import com.lorlalio.ijvdisplay.controfigure.PortaleFinto
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The app's ServerMappe against the map server stand-in: login, licence check, weight and map. */
class ServerMappeTest {
    private val portale = PortaleFinto().avvia().punta()
    private val livelli = ArrayList<String>()
    private val zona = ZonaMappa(45.0, 9.0, 45.05, 9.07)

    private fun server(password: String) = ServerMappe("1.0", { "io@prova.it" to password }, { livelli += it })

    @After fun fine() = portale.ferma()

    @Test fun senzaProLaMappaERifiutata() {
        portale.conto("io@prova.it", "segreta")
        assertTrue(assertThrows(ServerMappe.PasswordDaChiedere::class.java) { server("altra").peso(zona) }.sbagliata)
        val s = server("segreta")
        for (chiamata in listOf({ s.peso(zona) }, { s.scarica(zona) })) {
            val e = assertThrows(ServerMappe.Errore::class.java) { chiamata() }
            assertEquals(R.string.mappe_no_pro, e.testo)
            assertEquals(403, e.codice)
        }
        assertEquals(listOf("BASE"), livelli)
    }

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
