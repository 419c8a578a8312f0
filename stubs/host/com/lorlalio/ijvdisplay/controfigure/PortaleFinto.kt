/*
 * Stand-in for the sign-in service (ui.Accesso) and the IJV map server (mappe.ServerMappe), used by
 * the start command and tests. One HTTP server on 127.0.0.1 at an ephemeral port answers
 * POST /api/auth/login for the accounts given with conto, and POST /api/firmware/v6/map (weight or
 * map file of a zone) for a valid bearer token of a PRO account; any other account gets 403. Tiers
 * default to BASE: only test code passes another. The map file is a generated grid in the form
 * MappaV6.leggi checks. punta sets the system properties that point the app at this server.
 */
package com.lorlalio.ijvdisplay.controfigure

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max

class PortaleFinto {
    private class Conto(val password: String, val nome: String, val livello: String)
    private class Risposta(val codice: Int, val corpo: ByteArray, val tipo: String = "application/json")

    private val conti = ConcurrentHashMap<String, Conto>()
    /** Bearer token issued at login -> email of the account. */
    private val gettoni = ConcurrentHashMap<String, String>()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** http://127.0.0.1:port, once started. */
    val base: String get() = "http://127.0.0.1:${checkNotNull(server).address.port}"

    fun avvia(): PortaleFinto {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 16)
        s.createContext("/") { gestisci(it) }
        pool = Executors.newFixedThreadPool(2) { Thread(it, "portale-finto").apply { isDaemon = true } }
        s.executor = pool
        s.start()
        server = s
        return this
    }

    /** Points Accesso (ijvdisplay.accesso) and ServerMappe (ijvdisplay.mappe) at this server. */
    fun punta(): PortaleFinto {
        System.setProperty(ACCESSO, "$base$LOGIN")
        System.setProperty(MAPPE, base)
        return this
    }

    /** Adds or replaces an account; livello is the license_tier sent at login. */
    fun conto(email: String, password: String, nome: String = email.substringBefore('@'),
              livello: String = "BASE") {
        conti[email] = Conto(password, nome, livello)
    }

    /** Stops the server and drops the properties that still point at it. */
    fun ferma() {
        val s = server ?: return
        if (System.getProperty(MAPPE) == base) { System.clearProperty(MAPPE); System.clearProperty(ACCESSO) }
        s.stop(0)
        pool?.shutdownNow()
        server = null
    }

    private fun gestisci(x: HttpExchange) {
        val r = try {
            val corpo = x.requestBody.readNBytes(MAX_RICHIESTA)
            when {
                x.requestMethod != "POST" -> json(405, "detail" to "POST only")
                x.requestURI.path == LOGIN -> accedi(JSONObject(String(corpo)))
                x.requestURI.path == MAPPA -> mappa(x.requestHeaders.getFirst("Authorization"), JSONObject(String(corpo)))
                else -> json(404, "detail" to "not found")
            }
        } catch (e: Exception) {
            json(400, "detail" to "bad request")
        }
        x.responseHeaders.set("Content-Type", r.tipo)
        x.sendResponseHeaders(r.codice, r.corpo.size.toLong())
        x.responseBody.use { it.write(r.corpo) }
    }

    private fun json(codice: Int, vararg campi: Pair<String, Any>) =
        Risposta(codice, JSONObject(campi.toMap()).toString().toByteArray())

    private fun accedi(j: JSONObject): Risposta {
        val email = j.getString("email")
        val c = conti[email]
        if (c == null || c.password != j.getString("password")) return json(401, "detail" to "wrong credentials")
        val token = UUID.randomUUID().toString()
        gettoni[token] = email
        return json(200, "access_token" to token, "token_type" to "bearer", "display_name" to c.nome,
            "email" to email, "license_tier" to c.livello)
    }

    private fun mappa(autorizza: String?, j: JSONObject): Risposta {
        val email = autorizza?.removePrefix("Bearer ")?.let { gettoni[it] } ?: return json(401, "detail" to "bad token")
        val livelli = conti[email]?.livello.orEmpty().uppercase().split(',', ' ', ';')
        if ("PRO" !in livelli) return json(403, "detail" to "PRO licence required")
        val s = j.getDouble("south"); val w = j.getDouble("west"); val n = j.getDouble("north"); val e = j.getDouble("east")
        if (s < -85 || n > 85 || w < -180 || e > 180 || n <= s || e <= w) return json(422, "detail" to "invalid zone")
        val altezzaKm = (n - s) * 111.32
        val larghezzaKm = (e - w) * 111.32 * cos((s + n) / 2 * PI / 180)
        val passi = max(1, ceil(larghezzaKm * 1000 / PASSO_M).toInt())
        val segmenti = max(1, ceil(altezzaKm * 1000 / PASSO_M).toInt())
        val celle = passi.toLong() * segmenti
        val misura = TESTA + (celle + 1) * 4 + celle * CELLA
        val troppo = max(larghezzaKm, altezzaKm) > LATO_MAX_KM || misura > MAX_BYTE
        if (j.optBoolean("weight_only")) return json(200, "bytes" to misura, "too_big" to troppo, "empty" to false)
        if (troppo) return json(409, "detail" to "zone too big")
        return Risposta(200, carta(s, w, passi, segmenti), "application/octet-stream")
    }

    /** Header, one offset per grid point, then CELLA bytes per cell (its column and row). */
    private fun carta(s: Double, w: Double, passi: Int, segmenti: Int): ByteArray {
        val celle = passi * segmenti
        val inizio = TESTA + (celle + 1) * 4
        val b = ByteBuffer.allocate(inizio + celle * CELLA).order(ByteOrder.LITTLE_ENDIAN)
        b.put("IJVM".toByteArray()).put(VERSIONE.toByte()).put(passi.toByte()).put(segmenti.toByte()).put(0)
        b.putInt((s * 1e6).toInt()).putInt((w * 1e6).toInt()).putShort(0).putShort(PASSO_M.toShort()).putInt(0)
        for (i in 0..celle) b.putInt(inizio + i * CELLA)
        for (i in 0 until celle) b.put((i % passi).toByte()).put((i / passi).toByte())
        return b.array()
    }

    companion object {
        const val ACCESSO = "ijvdisplay.accesso"
        const val MAPPE = "ijvdisplay.mappe"
        private const val LOGIN = "/api/auth/login"
        private const val MAPPA = "/api/firmware/v6/map"
        private const val MAX_RICHIESTA = 64 * 1024
        private const val TESTA = 24
        private const val VERSIONE = 2
        private const val CELLA = 2
        /** Grid step in metres: 120 steps cover the 60 km side, under the byte's 255. */
        private const val PASSO_M = 500
        private const val LATO_MAX_KM = 60.0
        private const val MAX_BYTE = 0x40000
    }
}
