package com.lorlalio.ijvdisplay.radar

import com.lorlalio.ijvdisplay.aprs.AprsParser
import com.lorlalio.ijvdisplay.dati.Geo
import com.lorlalio.ijvdisplay.dati.LatLon
import com.lorlalio.ijvdisplay.ingresso.Formati
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Motore del radar: stazioni APRS sentite (con heard-list), posizioni registrate
 * nella config e fix GPS della radio.
 *
 * [trama] consuma le tramate (posizioni APRS), [controllo] consuma le
 * righe di controllo (fix GPS e centro/selezione/heard-list della config).
 */
class Radar {

    var freqHz: Long? = null; private set
    var pos: LatLon? = null; private set          // posizione registrata nella config
    var fonte: FontePos? = null; private set      // fonte della posizione registrata
    var gps: PuntoGps? = null; private set        // ultimo fix GPS della radio
    var sel: String = ""; private set             // stazione selezionata
    val gruppo = linkedSetOf<String>()            // heard-list valida (base senza -SSID)

    private val stazioni = LinkedHashMap<String, StazioneRadar>()
    val traccia = ArrayList<LatLon>()             // storico fix GPS

    /** Svuota le stazioni sentite e la traccia */
    fun pulisci() {
        stazioni.clear()
        traccia.clear()
    }

    /**
     * Applica una riga di controllo. Ritorna true se ha cambiato stato (→ ridisegna).
     * Gestisce i moduli RADAR (centro/selezione/gruppo) e GPS (fix e traccia).
     */
    fun controllo(riga: String, oraMs: Long): Boolean {
        val intest = Formati.intestazione(riga) ?: return false
        if (intest.fine) return false
        val m = intest.chiavi
        var cambiato = false
        when (intest.modulo) {
            "RADAR" -> {
                val f = intest.freqHz
                if (f != null && f != freqHz) { freqHz = f; cambiato = true }
                if ("src" in m) {
                    val s = when (m["src"]!!.uppercase()) {
                        "GPS" -> FontePos.GPS
                        "CFG" -> FontePos.CFG
                        else -> FontePos.NONE
                    }
                    // If `src` is GPS or CFG but neither lat/lon nor pos parse, the source drops
                    // to NONE and `pos` is cleared.
                    val p = if (s == FontePos.NONE) null
                            else gradi(m["lat"], m["lon"]) ?: m["pos"]?.let(::posizioneAprs)
                    val ok = if (p != null) s else FontePos.NONE
                    if (ok != fonte || p != pos) { fonte = ok; pos = p; cambiato = true }
                }
                // An empty `sel` value clears the selection.
                m["sel"]?.trim()?.uppercase()?.let { if (it != sel) { sel = it; cambiato = true } }
                // An empty `grp` value yields an empty set, which clears the heard-list.
                m["grp"]?.split(',')?.map { base(it) }?.filter { it.isNotEmpty() }?.toSet()?.let {
                    if (it != gruppo) { gruppo.clear(); gruppo.addAll(it); cambiato = true }
                }
            }
            "GPS" -> {
                val p = gradi(m["lat"], m["lon"]) ?: return false
                gps = PuntoGps(m["fix"]?.uppercase() ?: "", p,
                    m["alt"]?.toIntOrNull(), m["kmh"]?.toIntOrNull(),
                    m["crs"]?.toIntOrNull(), m["sat"]?.toIntOrNull(), m["utc"] ?: "", oraMs)
                // The `return true` leaves `controllo` itself, so the new fix is stored in `gps`,
                // but no trace point is added when it is under 5 m from the last one.
                traccia.lastOrNull()?.let { l -> if (Geo.haversineM(l, p) < PASSO_TRACCIA_M) return true }
                // The trace is capped at MAX_TRACCIA points by dropping the oldest.
                traccia.add(p); if (traccia.size > MAX_TRACCIA) traccia.removeAt(0)
                cambiato = true
            }
        }
        return cambiato
    }

    /** Applica una tramata (posizione APRS). Ritorna true se è stata una posizione. */
    fun trama(riga: String, oraMs: Long): Boolean {
        val p = AprsParser.parse(riga.trim()) ?: return false
        // A position of exactly 0,0 is treated as no position.
        if (p.lat == 0.0 && p.lon == 0.0) return false
        // An object or item name takes precedence over the sender's callsign as the key.
        val chiave = (p.name.ifEmpty { p.src }).trim().uppercase()
        if (chiave.isEmpty()) return false
        // Removing and reinserting moves the station to the end, so map order is oldest-first by
        // last packet and the first key is always the one evicted below.
        val esistente = stazioni.remove(chiave)  // remove/put → ordine di inserimento = recenza
        if (esistente != null) {
            esistente.pos = LatLon(p.lat, p.lon); esistente.symTab = p.symTab
            esistente.symCode = p.symCode; esistente.ultimaMs = oraMs
            stazioni[chiave] = esistente
        } else {
            stazioni[chiave] = StazioneRadar(chiave, LatLon(p.lat, p.lon), p.symTab, p.symCode, oraMs)
            if (stazioni.size > MAX_STAZIONI) stazioni.remove(stazioni.keys.first())
        }
        return true
    }

    /** Stazioni sentite, più recente per prima; se [soloGruppo], solo quelle in heard-list */
    fun elenco(soloGruppo: Boolean = false): List<StazioneRadar> =
        stazioni.values.reversed().filter { !soloGruppo || nelGruppo(it.nome) }

    /** Vero se quella stazione è nella heard-list (match sulla base, ignora -SSID) */
    fun nelGruppo(nome: String) = base(nome) in gruppo

    /** Stazione selezionata viva (in elenco sentiti), se c'è */
    fun scelta(): StazioneRadar? =
        if (sel.isEmpty()) null else (stazioni[sel] ?: stazioni.values.lastOrNull { base(it.nome) == base(sel) })

    /** Chi fa da centro mappa, con la fonte per l'etichetta */
    fun centro(telefono: LatLon?): Pair<LatLon, FontePos>? = when {
        // A position from the config wins over the radio's GPS fix, which wins over the phone's
        // position.
        pos != null -> pos!! to (fonte ?: FontePos.CFG)
        gps != null -> gps!!.pos to FontePos.GPS
        telefono != null -> telefono to FontePos.TELEFONO
        else -> null
    }

    companion object {
        const val MAX_STAZIONI = 64
        const val MAX_TRACCIA = 2000
        const val PASSO_TRACCIA_M = 5.0   // m. minimi tra due punti della traccia

        /** "4200.96N/01753.38E" (coordinate APRS dalla config) → gradi [lat, lon] */
        private val rePos = Regex("""^(\d{2})(\d{2}\.\d+)([NS])/(\d{3})(\d{2}\.\d+)([EW])$""")
        fun posizioneAprs(t: String): LatLon? {
            val m = rePos.matchEntire(t.trim()) ?: return null
            // For "4200.96N", this gives 42 + 0.96/60 ≈ 42.016°. The sign is applied only after
            // the range check.
            var lat = m.groupValues[1].toInt() + m.groupValues[2].toDouble() / 60
            var lon = m.groupValues[4].toInt() + m.groupValues[5].toDouble() / 60
            if (lat > 90 || lon > 180) return null
            if (m.groupValues[3] == "S") lat = -lat
            if (m.groupValues[6] == "W") lon = -lon
            return LatLon(lat, lon)
        }

        /** "45.6780" + "10.2345" (gradi, da lat=… lon=…) → LatLon; null se non validi */
        fun gradi(lat: String?, lon: String?): LatLon? {
            val la = lat?.toDoubleOrNull() ?: return null
            val lo = lon?.toDoubleOrNull() ?: return null
            return if (la in -90.0..90.0 && lo in -180.0..180.0) LatLon(la, lo) else null
        }

        /** Nominativo senza -SSID, ripulito e in maiuscolo */
        fun base(nome: String) = nome.substringBefore('-').trim().uppercase()

        /** Rotta iniziale (bearing) da a verso b, gradi */
        fun rotta(a: LatLon, b: LatLon): Double {
            val p1 = Math.toRadians(a.lat); val p2 = Math.toRadians(b.lat)
            val dl = Math.toRadians(b.lon - a.lon)
            val y = sin(dl) * cos(p2)
            val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
            // `atan2` returns -180..180, so +360 then %360 maps the result to 0..360. For example,
            // -90 becomes 270.
            return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
        }

        /** Gradini di scala (m): il primo che contiene maxM, altrimenti il più largo */
        private val SCALE = doubleArrayOf(100.0, 200.0, 500.0, 1_000.0, 2_000.0, 5_000.0,
                                          10_000.0, 20_000.0, 50_000.0, 100_000.0,
                                          200_000.0, 500_000.0, 1_000_000.0, 2_000_000.0)
        /**
         * For example, 750 m gives 1000, and anything above 2,000,000 stays at 2,000,000.
         */
        fun scala(maxM: Double): Double = SCALE.firstOrNull { it >= maxM } ?: SCALE.last()

        fun distanza(m: Double): String = when {
            m < 1000 -> "%d m".format(m.toInt())
            // Locale.US keeps the decimal point regardless of the device language.
            m < 100_000 -> "%.1f km".format(Locale.US, m / 1000)
            else -> "%d km".format((m / 1000).toInt())
        }

        /** "12s" / "3m" / "2h" da quando una stazione è stata sentita */
        fun eta(ms: Long): String {
            // A negative age, such as from a clock skew, shows as 0s.
            val s = maxOf(0L, ms / 1000)
            return when { s < 60 -> "${s}s"; s < 3600 -> "${s / 60}m"; else -> "${s / 3600}h" }
        }

        /** Rotta → cardinale 8 punti */
        fun cardinale(gradi: Double): String {
            val d = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
            // The 22.5° offset centres each 45° sector. For example, 350° gives (350+22.5)/45 =
            // 8.27, then 8 % 8 = 0, which is N. An input of -90° first becomes 270°, giving index
            // 6, which is W.
            return d[(((gradi + 360) % 360 + 22.5) / 45).toInt() % 8]
        }
    }
}
