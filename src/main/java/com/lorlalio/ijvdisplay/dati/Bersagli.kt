package com.lorlalio.ijvdisplay.dati

import com.lorlalio.ijvdisplay.ais.Ais
import com.lorlalio.ijvdisplay.ais.Nave
import com.lorlalio.ijvdisplay.aprs.AprsParser
import com.lorlalio.ijvdisplay.aprs.AprsPos
import com.lorlalio.ijvdisplay.relay.SondeTracker
import java.util.Calendar
import kotlin.math.abs
import kotlin.math.floor

/**
 * Contenitore dei bersagli (sonde radio + oggetti APRS + navi AIS).
 * Verso l'esterno i bersagli sono indicizzati 1..N.
 */
class Bersagli {
    val lista = ArrayList<Bersaglio>()

    /** numero di bersagli. */
    val size: Int get() = lista.size

    /** bersaglio all'indice 1-based; null se fuori. */
    operator fun get(idx1: Int): Bersaglio? = lista.getOrNull(idx1 - 1)

    /** indice 0-based della voce con nome == nome; se assente la aggiunge. -1 se la lista è piena. */
    private fun indiceOAggiungi(nome: String): Int {
        val i = lista.indexOfFirst { it.nome == nome }
        if (i >= 0) return i
        // When the list is full, names already present still update. New names are refused and
        // nothing is evicted.
        if (lista.size >= MAX_OGGETTI) return -1
        lista.add(Bersaglio(nome))
        return lista.size - 1
    }

    /**
     * Inserisce/aggiorna il bersaglio per un pacchetto APRS ricevuto: come sonda se il pacchetto
     * è di una sonda, altrimenti come oggetto APRS. Ritorna l'indice 1-based, 0 se non inserito.
     */
    fun inserisci(p: AprsPos, adessoMs: Long): Int =
        if (p.isSonde) inserisciSonda(p, adessoMs) else inserisciAprs(p, adessoMs)

    // sonda ricevuta via APRS: anti-duplicato, vspeed da altezza/tempo.
    private fun inserisciSonda(p: AprsPos, adessoMs: Long): Int {
        val idx = indiceOAggiungi(p.name)
        if (idx < 0) return 0                                   // lista piena: non aggiunta
        val s = lista[idx]
        // anti-duplicato: il pacchetto deve essere più recente del precedente
        val sondetime = if (p.time.length == 8) secondiAssoluti(p.time, adessoMs)
                        else floor(adessoMs / 1000.0).toLong()
        if (!pacchettoNuovo(s, sondetime)) return 0
        s.timeoutRx = false; s.ultimoRxMs = adessoMs
        s.modello = "RS41"; s.freq = ""; s.src = p.src
        s.lat = p.lat; s.lon = p.lon; s.altezza = p.altM; s.speedKmh = p.speedKmh
        s.heading = if (p.course >= 0) p.course.toString() else "---"; s.time = p.time
        s.symTab = p.symTab; s.symCode = p.symCode
        // vspeed: se il pacchetto la riporta la usa, altrimenti la calcola da altezza/tempo.
        s.vspeed = p.vsMs ?: calcolaVspeed(s, sondetime)
        // Depends on vspeed and timeoutRx set just above. A vspeed of exactly 0 shows SALE.
        scegliIcona(s)
        // Saved only after calcolaVspeed: saving them earlier would make this packet's difference
        // 0. aggiornaStatistiche does not read them.
        s.altezzaPrec = s.altezza; s.tempoPrec = sondetime
        s.aggiungiPunto(LatLon(p.lat, p.lon), MAX_PUNTI_SONDA)
        aggiornaStatistiche(s)
        return idx + 1
    }

    // oggetto APRS: la traccia si allunga SOLO se spostato.
    private fun inserisciAprs(p: AprsPos, adessoMs: Long): Int {
        val idx = indiceOAggiungi(p.name)
        if (idx < 0) return 0                                   // lista piena: non aggiunta
        val s = lista[idx]
        s.modello = "APRS"; s.freq = AprsParser.categoriaNome(p.category); s.src = p.src
        s.heading = if (p.course >= 0) p.course.toString() else "---"
        s.time = oraLocale(adessoMs)
        s.altezza = p.altM; s.vspeed = 0.0
        s.lat = p.lat; s.lon = p.lon; s.speedKmh = p.speedKmh
        s.symTab = p.symTab; s.symCode = p.symCode
        s.icona = when (p.category) {       // icona per categoria
            1 -> Icona.APRS_MOBILE; 2 -> Icona.APRS_OGGETTO
            4 -> Icona.APRS_METEO; 5 -> Icona.APRS_DIGI
            else -> Icona.APRS_FISSA
        }
        // aggiunta alla traccia SOLO se spostato (diff > 5e-5).
        val ult = s.traccia.lastOrNull()
        // A threshold of 5e-5 degrees is about 5.5 m of latitude, so a stationary object does not
        // fill its track with jitter.
        if (ult == null || abs(ult.lat - p.lat) > 5e-5 || abs(ult.lon - p.lon) > 5e-5)
            s.aggiungiPunto(LatLon(p.lat, p.lon), MAX_PUNTI_APRS)
        s.timeoutRx = false; s.ultimoRxMs = adessoMs
        // Zeroing tempoPrec lets a later sonde packet under the same name pass the duplicate check
        // at once. That packet gets vspeed 0 because calcolaVspeed needs tempoPrec > 0.
        s.tempoPrec = 0L   // reset anti-duplicato
        return idx + 1
    }

    /** Inserisce/aggiorna una sonda del tracker nei bersagli, con la stessa logica di inserisciSonda.
     * Se l'ora del pacchetto manca usa l'ora locale. Ritorna l'indice 1-based in lista, 0 se non inserita. */
    fun inserisciSondaTracker(p: SondeTracker.Sonda, adessoMs: Long): Int {
        val idx = indiceOAggiungi(p.seriale)
        if (idx < 0) return 0
        val s = lista[idx]
        // anti-duplicato: il pacchetto deve essere più recente del precedente
        val sondetime = if (p.ora.length == 8) secondiAssoluti(p.ora, adessoMs)
                        else floor(adessoMs / 1000.0).toLong()

        if (!pacchettoNuovo(s, sondetime)) return 0
        s.timeoutRx = false; s.ultimoRxMs = adessoMs
        s.modello = p.modello; s.freq = p.freqMhz
        s.lat = p.lat; s.lon = p.lon; s.altezza = p.altM; s.speedKmh = p.kmh
        s.heading = if (p.rotta >= 0) p.rotta.toString() else "---"
        s.time = if (p.ora.isNotEmpty()) p.ora else oraLocale(adessoMs)
        s.vspeed = calcolaVspeed(s, sondetime)
        scegliIcona(s)
        s.altezzaPrec = s.altezza; s.tempoPrec = sondetime
        s.aggiungiPunto(LatLon(p.lat, p.lon), MAX_PUNTI_SONDA)
        aggiornaStatistiche(s)
        return idx + 1
    }

    // nave AIS: nome = MMSI, heading da prua o rotta, altezza 0, velocità nodi*1.852.
    fun inserisciNave(n: Nave, adessoMs: Long): Int {
        // Returns before indiceOAggiungi so that a report without a position creates no empty
        // entry.
        val la = n.lat ?: return 0; val lo = n.lon ?: return 0      // senza lat/lon non si traccia
        val idx = indiceOAggiungi(n.mmsi.toString())                     // AIS matcha sul numerico MMSI
        if (idx < 0) return 0                                   // lista piena: non aggiunta
        val s = lista[idx]
        s.modello = "AIS"                                       // canale AIS distinto: isSonda() esclude le navi
        val vecchia = s.nave
        // Copies the previous report's static fields into the new object, so a position-only
        // message keeps the name, call sign, destination and type already known.
        if (vecchia != null && vecchia !== n) unisciStatici(n, vecchia)  // riporta nella nuova i dati statici della precedente
        s.nave = n
        s.freq = Ais.nomeTipo(n.tipoNave)
        // Heading is preferred over course over ground. The course is truncated to whole degrees.
        s.heading = (n.prua ?: n.cog?.toInt())?.toString() ?: "---"
        s.time = oraLocale(adessoMs)
        s.lat = la; s.lon = lo; s.altezza = 0.0; s.vspeed = 0.0
        // 1 knot = 1.852 km/h, so 10 kn is 18.52 km/h. A missing speed counts as 0.
        s.speedKmh = (n.sogNodi ?: 0.0) * 1.852                 // nodi → km/h
        val ult = s.traccia.lastOrNull()
        if (ult == null || abs(ult.lat - la) > 5e-5 || abs(ult.lon - lo) > 5e-5)
            s.aggiungiPunto(LatLon(la, lo), MAX_PUNTI_APRS)
        s.timeoutRx = false; s.ultimoRxMs = adessoMs
        return idx + 1
    }

    /** solo dati statici: li unisce alla nave già presente con lo stesso MMSI. */
    fun aggiornaStatici(n: Nave) {
        val s = lista.firstOrNull { it.isNave && it.nome == n.mmsi.toString() } ?: return
        val vecchia = s.nave
        // Merges into the stored object. It never creates a ship, and freq is refreshed from the
        // merged type.
        if (vecchia != null) { if (vecchia !== n) unisciStatici(vecchia, n); s.freq = Ais.nomeTipo(vecchia.tipoNave) }
    }

    /** copia in `dove` i dati statici non vuoti di `da`. */
    private fun unisciStatici(dove: Nave, da: Nave) {
        if (da.nome.isNotEmpty()) dove.nome = da.nome
        if (da.nominativo.isNotEmpty()) dove.nominativo = da.nominativo
        if (da.destinazione.isNotEmpty()) dove.destinazione = da.destinazione
        if (da.tipoNave != 0) dove.tipoNave = da.tipoNave
    }

    /** segna SOLO i bersagli sonda oltre timeout. */
    fun controllaTimeout(adessoMs: Long) {
        // Only sondes expire. timeoutRx stays true until the next accepted packet clears it.
        for (s in lista) if (s.isSonda && !s.timeoutRx && adessoMs - s.ultimoRxMs > TIMEOUT_RX_MS) {
            s.timeoutRx = true; scegliIcona(s)
        }
    }

    /** clear: azzera statistiche e altezza precedente, tiene i bersagli (e le tracce). */
    fun clear() {
        for (s in lista) { s.azzeraIstantanei() }
    }

    /** dimentica tutti i bersagli. */
    fun eraseAll() { lista.clear() }

    private fun pacchettoNuovo(s: Bersaglio, sondetime: Long): Boolean {
        // A time equal to the previous one also counts as a duplicate. On the sixth reject in a
        // row, tempoPrec drops to 0, so the next packet is accepted whatever its time.
        if (sondetime <= s.tempoPrec) {          // pacchetto non più recente del precedente
            s.failCount++
            if (s.failCount > 5) { s.failCount = 0; s.tempoPrec = 0L }   // troppi scarti di fila: sblocca il riscontro
            return false; }
        s.failCount = 0; return true
    }

    private fun calcolaVspeed(s: Bersaglio, sondetime: Long): Double =
        if (s.tempoPrec > 0 && sondetime > s.tempoPrec)
            /**
             * Metres per second, rounded to 0.1. For example, 1000 m to 1050 m in 10 s gives 5.0.
             */
            Math.round((s.altezza - s.altezzaPrec) / (sondetime - s.tempoPrec) * 10.0) / 10.0
        else 0.0

    private fun scegliIcona(s: Bersaglio) {
        s.icona = if (s.timeoutRx) Icona.PERSA else if (s.vspeed >= 0) Icona.SALE else Icona.SCENDE
    }

    private fun aggiornaStatistiche(s: Bersaglio) {
        if (s.altezza > s.maxAltezza) s.maxAltezza = s.altezza
        if (s.speedKmh > s.maxHSpeed) { s.maxHSpeed = s.speedKmh; s.maxAltHSpeed = s.altezza }
        // A vspeed of exactly 0 falls into the descent branch, where it cannot beat the starting
        // minimum of 0.
        if (s.vspeed > 0) { if (s.vspeed > s.maxVsUp) { s.maxVsUp = s.vspeed; s.maxAltVsUp = s.altezza } }
        else { if (s.vspeed < s.maxVsDn) { s.maxVsDn = s.vspeed; s.maxAltVsDn = s.altezza } }
    }

    // ora "HH:MM:SS" → secondi assoluti: colloca l'ora nel giorno corrente, correggendo di un giorno se dista più di 12 h.
    private fun secondiAssoluti(ora: String, adessoMs: Long): Long {
        // Expects "HH:MM:SS" with the separators at positions 2 and 5. Callers only check that the
        // length is 8.
        val base = ora.substring(0, 2).toLong() * 3600 + ora.substring(3, 5).toLong() * 60 + ora.substring(6, 8).toLong()
        val nowSec = floor(adessoMs / 1000.0).toLong()
        var giorni = floor(nowSec.toDouble() / SECONDI_GIORNO).toLong()
        val secondiDelGiorno = nowSec % SECONDI_GIORNO
        // Picks the day nearest to now. At 00:05:00 (300 s), "23:59:50" gives base 86390. 86390 -
        // 300 > 43200, so it counts from the previous day, 310 s before now rather than almost 24 h
        // ahead.
        if (base - secondiDelGiorno > SECONDI_GIORNO / 2) giorni -= 1L
        if (secondiDelGiorno - base > SECONDI_GIORNO / 2) giorni += 1L
        return giorni * SECONDI_GIORNO + base
    }

    /**
     * Formats with the device's default time zone.
     */
    private fun oraLocale(ms: Long): String = Calendar.getInstance().let {
        it.timeInMillis = ms
        "%02d:%02d:%02d".format(it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE), it.get(Calendar.SECOND))
    }

    companion object {
        const val MAX_PUNTI_SONDA = 20_000
        const val MAX_PUNTI_APRS = 500
        const val TIMEOUT_RX_MS = 30_000L
        const val MAX_OGGETTI = 200
        private const val SECONDI_GIORNO = 86400L
    }
}
