/*
 * Downloads the relay's recent-items JSON over HTTP and turns it into Voce objects, each with
 * trimmed non-empty lines and a time shifted onto the phone's clock. scarica handles the
 * connection and turns any failure into null. leggi checks the format version and rebuilds times
 * via ora, which parses the site's UTC timestamps.
 */
package com.lorlalio.ijvdisplay.relay

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Le voci recenti pubblicate dal relay: righe di testo con la loro ora.
 */
object Recenti {

    // Read at each use, so the JVM property "ijvdisplay.recenti" can point it elsewhere.
    val INDIRIZZO: String get() = System.getProperty("ijvdisplay.recenti",
        "https://www.relay-host.example/api/display/recent")

    /** Una voce recente: le sue righe e l'ora (null se non nota). */
    class Voce(val righe: List<String>, val oraMs: Long?)

    /**
     * Le voci recenti; null se la risposta non è 200 o a qualunque guasto.
     * Va chiamata da un thread in background: parla in rete.
     */
    fun scarica(attesaMs: Int = 10_000): List<Voce>? = try {
        val conn = URL(INDIRIZZO).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = attesaMs
            conn.readTimeout = attesaMs
            conn.useCaches = false
            conn.setRequestProperty("User-Agent", "IJVDisplay")
            if (conn.responseCode != 200) null
            else leggi(conn.inputStream.readBytes().toString(Charsets.UTF_8))
        } finally {
            // disconnect runs even when the status is not 200 or reading the body throws, and the
            // outer catch then yields null.
            conn.disconnect()
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Legge la versione 1 del formato: null se la versione è diversa o il JSON non si
     * legge, lista vuota senza "items". Le voci senza righe si scartano.
     */
    fun leggi(
        json: String,
        adessoMs: Long = System.currentTimeMillis(),
    ): List<Voce>? = try {
        val root = JSONObject(json)
        // A missing "version" reads as 0, so it also returns null.
        if (root.optInt("version", 0) != 1) {
            null
        } else {
            // "now" è l'ora del sito: l'età di ogni voce si misura rispetto a quella,
            // non all'orologio del telefono.
            val now = ora(root.optString("now", ""))
            val items = root.optJSONArray("items") ?: return emptyList<Voce>()
            (0 until items.length()).mapNotNull { i ->
                val o = items.optJSONObject(i) ?: return@mapNotNull null
                val lines = o.optJSONArray("lines") ?: return@mapNotNull null
                // righe ripulite dagli spazi, senza quelle vuote
                val righe = (0 until lines.length())
                    .map { lines.optString(it, "").trim() }.filter { it.isNotEmpty() }
                // l'età rispetto a "now" (mai negativa) riportata sull'orologio locale;
                // senza "now" resta l'ora del sito
                val t = ora(o.optString("t", ""))
                // Example: a site "now" of 12:00:00 and a t of 11:59:30 give an age of 30000 ms,
                // so oraMs is adessoMs minus 30000; a t after now counts as age 0, giving
                // adessoMs.
                val oraMs = if (t == null || now == null) t
                else adessoMs - (now - t).coerceAtLeast(0L)
                if (righe.isEmpty()) null else Voce(righe, oraMs)
            }
        }
    } catch (_: Exception) {
        null
    }

    /** Ora ISO UTC "yyyy-MM-ddTHH:mm:ss" (la "Z" finale è facoltativa) in millisecondi;
     *  null se non si legge. */
    fun ora(t: String): Long? {
        // Only the first 19 characters are kept after dropping a final Z, so trailing fractional
        // seconds are ignored, while anything shorter fails.
        val s = t.trim().removeSuffix("Z").take(19)
        if (s.length != 19) return null
        return try {
            // A new formatter on each call avoids sharing SimpleDateFormat, which is not
            // thread-safe.
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .parse(s)?.time
        } catch (_: Throwable) {
            null
        }
    }
}
