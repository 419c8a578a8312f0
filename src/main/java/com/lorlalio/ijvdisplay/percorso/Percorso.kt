/*
 * Holds the recorded track as a list of segments and keeps it in step with the device through text
 * lines fed to mangia. These lines either edit the live segments directly or, between a "dump" and
 * a "dump end", fill a separate buffer that then replaces them whole. The segments can also be
 * loaded from the device's binary track file through leggiFile and sostituisci. Read-only
 * properties derive counts, length, duration and the latest point on every access, and gpx and
 * nomeGpx export the segments; PercorsoOverlay reads percorsi and ultimo to draw them.
 */
package com.lorlalio.ijvdisplay.percorso

import com.lorlalio.ijvdisplay.dati.Geo
import com.lorlalio.ijvdisplay.dati.LatLon
import com.lorlalio.ijvdisplay.ingresso.Formati

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Il tracciato ricevuto dal server: un elenco di tratti, ciascuno una lista
 * di punti in ordine.
 */
class Percorso {

  private val tratti = ArrayList<ArrayList<PuntoPercorso>>()
  /**
   * Buffer for a dump: it is non-null exactly while a dump is in progress, and seg and pt lines go
   * here instead of tratti.
   */
  private var dump: ArrayList<ArrayList<PuntoPercorso>>? = null

  /** Null finché il server non ha indicato lo stato di registrazione. */
  var registra: Boolean? = null
    private set
  /**
   * Last "n" value from a status TRACK line; it stays null until one parses as an integer.
   */
  var recordRadio: Int? = null

  /**
   * Exposes the live list without copying, so a later mangia or sostituisci changes what a holder
   * of this reference sees.
   */
  val percorsi: List<List<PuntoPercorso>> get() = tratti
  val punti: Int get() = tratti.sumOf { it.size }
  /**
   * Recomputed on every read by summing haversine distances within each segment; the jump between
   * segments is not counted.
   */
  val lunghezzaM: Double get() = tratti.sumOf { lunghezzaTrattoM(it) }
  /**
   * Sum over segments of last-minus-first timestamp, so gaps between segments are left out.
   */
  val durataMs: Long get() = tratti.sumOf { durataTrattoMs(it) }
  val ultimo: PuntoPercorso?
    get() = tratti.asReversed().firstNotNullOfOrNull { it.lastOrNull() }
  val inDump: Boolean get() = dump != null
  /**
   * Also drops a dump in progress, while recordRadio and registra keep their values.
   */
  fun pulisci() { tratti.clear(); dump = null }

  /** Sostituisce tutto con un elenco di tratti, scartando quelli vuoti. */
  fun sostituisci(nuovi: List<List<PuntoPercorso>>) {
    tratti.clear()
    // Each list is copied, so later changes to the caller's lists do not reach tratti.
    nuovi.filter { it.isNotEmpty() }.forEach { tratti += ArrayList(it) }
    dump = null
  }

  /** Elabora una riga "TRACK"; true se qualcosa da mostrare è cambiato. */
  fun mangia(riga: String): Boolean {
    val i = Formati.intestazione(riga) ?: return false
    if (i.modulo != "TRACK") return false
    // An end-of-module line abandons any dump in progress without applying it.
    if (i.fine) { dump = null; return true }
    val k = i.parole
    if ("dump" in k) {
      if ("end" in k) {
        // The buffer replaces the track only when a dump was started; an "end" with no prior start
        // leaves tratti as it was. Empty segments left by trailing "seg" lines are dropped.
        dump?.let { tratti.clear(); tratti += it.filter { t -> t.isNotEmpty() } }
        dump = null
      } else {
        dump = ArrayList()
      }
      return true
    }
    val target = dump ?: tratti
    if ("seg" in k) {
      // A new segment is opened only if the current one already has points, so repeated "seg"
      // lines yield one empty segment, not several.
      if (target.isEmpty() || target.last().isNotEmpty()) target.add(ArrayList())
      return true
    }
    if ("pt" in k) {
      val p = punto(i.chiavi) ?: return false
      // A point that arrives before any "seg" starts the first segment itself.
      if (target.isEmpty()) target.add(ArrayList())
      target.last().add(p)
      return dump == null  // durante un dump non si segnala alcun cambiamento
    }
    var cambia = false
    // A line without dump, seg or pt carries status, and the result is true only if n or rec
    // actually changed value.
    i.chiavi["n"]?.toIntOrNull()?.let { n ->
      cambia = recordRadio != n; recordRadio = n
    }
    // Only the exact text "1" means true; any other value sets registra to false.
    i.chiavi["rec"]?.let { r ->
      val v = r == "1"; cambia = cambia || registra != v; registra = v
    }
    return cambia
  }

  private fun punto(k: Map<String, String>): PuntoPercorso? {
    val lat = k["lat"]?.toDoubleOrNull() ?: return null
    val lon = k["lon"]?.toDoubleOrNull() ?: return null
    // Out-of-range coordinates reject the whole point, while a bad alt or t only leaves that field
    // null.
    if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
    return PuntoPercorso(lat, lon, k["alt"]?.toIntOrNull(),
        k["t"]?.let { oraIso(it) })
  }

  /** track_yyyyMMdd_HHmmss.gpx dall'ora del primo punto che ne ha una. */
  fun nomeGpx(): String {
    // Takes the first timestamp in track order across all segments and falls back to the current
    // time when no point has one, so a name is always produced.
    val t = tratti.asSequence().flatten().firstNotNullOfOrNull { it.utcMs }
        ?: System.currentTimeMillis()
    return "track_${iso(t, "yyyyMMdd_HHmmss")}.gpx"
  }

  /**
   * GPX 1.1 con un <trk> per ciascun tratto non vuoto. Le <ele> e le <time>
   * ci sono solo per i punti che le hanno.
   */
  fun gpx(creatore: String): String {
    val xml = StringBuilder()
    xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
    xml.append("<gpx version=\"1.1\" creator=\"")
    // Only &, double quotes and < are replaced, which covers text placed inside a double-quoted
    // attribute.
    xml.append(creatore.replace("&", "&amp;").replace("\"", "&quot;")
        .replace("<", "&lt;"))
    xml.append("\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
    var n = 0
    for (t in tratti) {
      if (t.isEmpty()) continue
      // n counts only non-empty segments, so track names stay numbered 1, 2, 3 even when empty
      // segments are skipped.
      n++
      xml.append("  <trk>\n    <name>")
      val inizio = inizioTratto(t)
      if (inizio != null) {
        xml.append("Track $n ${iso(inizio, "yyyy-MM-dd HH:mm")}Z")
      } else {
        xml.append("Track $n")
      }
      xml.append("</name>\n    <trkseg>\n")
      for (p in t) {
        xml.append("      <trkpt lat=\"").append(
            String.format(Locale.US, "%.6f", p.lat)).append("\" lon=\"")
            .append(String.format(Locale.US, "%.6f", p.lon)).append("\"")
        // A point with neither altitude nor time is written as a self-closing element.
        if (p.alt == null && p.utcMs == null) { xml.append(" />\n"); continue }
        xml.append(">\n")
        p.alt?.let { xml.append("        <ele>").append(it).append("</ele>\n") }
        p.utcMs?.let {
          xml.append("        <time>").append(iso(it, "yyyy-MM-dd'T'HH:mm:ss'Z'"))
              .append("</time>\n")
        }
        xml.append("      </trkpt>\n")
      }
      xml.append("    </trkseg>\n  </trk>\n")
    }
    xml.append("</gpx>\n")
    return xml.toString()
  }

  companion object {
    const val RICHIESTA = "?TRACK\r\n"
    const val RECORD = 16         // byte per record
    const val CAPIENZA = 2048
    const val NUMERO = 3
    const val PROPRIETARIO = 0xFFFE
    private const val MARK_BUONO: Byte = 0x5A
    private const val MARK_VUOTO: Byte = 0xFF.toByte()  // record non scritto

    /** Quanti record da 16 byte precedono il primo record vuoto. */
    fun recordScritti(file: ByteArray): Int {
      var p = 0; var n = 0
      // Only the marker byte at offset 15 of each 16-byte record is checked, and a trailing
      // partial record is ignored. Example: 40 bytes with no empty marker give 2.
      while (p + RECORD <= file.size) { if (file[p + 15] == MARK_VUOTO) break; p += RECORD; n++ }
      return n
    }
    /** True se nel pezzo c'è un record vuoto. */
    fun fineScritto(pezzo: ByteArray): Boolean =
        (15 until pezzo.size step RECORD).any { pezzo[it] == MARK_VUOTO }

    // Intero a 32 bit little-endian
    private fun i32(b: ByteArray, at: Int) = ((b[at].toInt() and 0xFF) or
        ((b[at + 1].toInt() and 0xFF) shl 8) or
        ((b[at + 2].toInt() and 0xFF) shl 16) or
        (b[at + 3].toInt() shl 24))

    /** Legge i record del file in tratti; si ferma al primo record vuoto. */
    fun leggiFile(file: ByteArray): List<List<PuntoPercorso>> {
      // Record layout as read here: bytes 0–3 latitude and 4–7 longitude as signed millionths of a
      // degree, 8–11 packed time for quando, 12–13 signed altitude, byte 14 flags and byte 15
      // marker.
      val tratti = ArrayList<ArrayList<PuntoPercorso>>()
      var p = 0
      while (p + RECORD <= file.size) {
        if (file[p + 15] == MARK_VUOTO) break
        if (file[p + 15] == MARK_BUONO) {
          // Example: a stored value of 45123456 becomes 45.123456.
          val lat = i32(file, p) / 1e6
          val lon = i32(file, p + 4) / 1e6
          if (lat in -90.0..90.0 && lon in -180.0..180.0) {
            // The value is read as unsigned, so the top bit lands in the year field instead of
            // making the number negative.
            val utc = quando(i32(file, p + 8).toUInt().toLong())
            val alt = ((file[p + 12].toInt() and 0xFF) or
                (file[p + 13].toInt() shl 8)).toShort().toInt()  // altitudine a 16 bit con segno
            // Bit 0 of the flag byte starts a new segment, and the first valid point always opens
            // one.
            if (file[p + 14].toInt() and 1 != 0 || tratti.isEmpty()) {
              tratti.add(ArrayList())
            }
            tratti.last().add(PuntoPercorso(lat, lon, alt, utc))
          }
        }
        // i record con altri marcatori si saltano
        p += RECORD
      }
      return tratti
    }

    /** Data e ora impacchettate in bit; null se un campo è fuori range. */
    fun quando(v: Long): Long? {
      // Bit layout: bits 26 and up hold the year offset from 2000, bits 22–25 the month, 17–21 the
      // day, 12–16 the hour, 6–11 the minute and 0–5 the second.
      val anno = (v shr 26).toInt() + 2000
      val mese = ((v shr 22) and 0xF).toInt()
      val giorno = ((v shr 17) and 0x1F).toInt()
      val ora = ((v shr 12) and 0x1F).toInt()
      val min = ((v shr 6) and 0x3F).toInt()
      val sec = (v and 0x3F).toInt()
      if (mese !in 1..12 || giorno !in 1..31 || ora > 23 || min > 59 || sec > 59) {
        return null
      }
      val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
      utc.clear()
      utc.set(anno, mese - 1, 1)
      // The check above allows day 31 in any month, so the real month length is checked here; day
      // 30 of month 2 returns null instead of rolling into month 3.
      if (giorno > utc.getActualMaximum(Calendar.DAY_OF_MONTH)) return null
      utc.set(anno, mese - 1, giorno, ora, min, sec)
      return utc.timeInMillis
    }

    /** Ora ISO 8601 in UTC, decimali e Z finale facoltativi. */
    fun oraIso(t: String): Long? {
      // Fractional seconds and the trailing Z are optional, and the fraction is discarded; a
      // string with an offset such as +02:00 does not match and gives null.
      val m = Regex("""^(\d{4})-(\d{2})-(\d{2})T(\d{2}):(\d{2}):(\d{2})(\.\d+)?Z?$"""
          ).matchEntire(t.trim()) ?: return null
      val (a, me, g, o, mi, s) = m.destructured
      // Non lenient: una data impossibile dà null invece di essere normalizzata.
      val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
      utc.clear()
      // With leniency off, an impossible field such as month 13 makes timeInMillis throw inside
      // the try, and the caller gets null.
      utc.isLenient = false
      return try {
        utc.set(a.toInt(), me.toInt() - 1, g.toInt(), o.toInt(), mi.toInt(), s.toInt())
        utc.timeInMillis
      } catch (e: Exception) {
        null
      }
    }

    /**
     * Formats in UTC whatever the device time zone is.
     */
    private fun iso(ms: Long, modello: String): String =
        SimpleDateFormat(modello, Locale.US).apply {
          timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(ms))

    fun durataTesto(ms: Long): String {
      // Zero or negative durations, which is what missing timestamps produce, show as "--".
      // Example: 3725000 ms gives "1:02:05", and hours do not wrap at 24.
      if (ms <= 0) return "--"
      val s = ms / 1000
      return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
    }

    fun lunghezzaTrattoM(t: List<PuntoPercorso>): Double {
      var d = 0.0
      // A segment with fewer than two points gives 0.
      for (i in 1 until t.size) {
        d += Geo.haversineM(LatLon(t[i - 1].lat, t[i - 1].lon),
            LatLon(t[i].lat, t[i].lon))
      }
      return d
    }

    fun inizioTratto(t: List<PuntoPercorso>): Long? =
        t.firstNotNullOfOrNull { it.utcMs }

    fun durataTrattoMs(t: List<PuntoPercorso>): Long {
      val inizio = inizioTratto(t) ?: return 0
      val fine = t.asReversed().firstNotNullOfOrNull { it.utcMs } ?: return 0
      // Returns 0 unless the last timestamp is later than the first, so times out of order never
      // give a negative duration.
      return if (fine > inizio) fine - inizio else 0
    }
  }
}
