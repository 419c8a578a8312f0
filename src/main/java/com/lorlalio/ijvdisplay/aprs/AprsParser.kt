package com.lorlalio.ijvdisplay.aprs

import java.util.Locale
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Parser APRS: classifica il payload e decodifica posizioni, oggetti, item, Mic-E,
 * stato e messaggi.
 *
 * Copertura:
 *  - Posizione non compressa e compressa (! =), con timestamp (/ @)
 *  - Objects  (;name + timestamp + posizione)
 *  - Item     (name!pos; name_pos = item cancellato, scartato)
 *  - Mic-E (` ' \x1c \x1d), con altitudine e stato del messaggio
 *  - Altitudine /A= e rotta/velocità ccc/sss
 *  - Weather: c/ s/ g/ t/ r/ p/ P/ h/ b/ L/ l/ #/ nel commento
 *  - categoriaNome() per la UI
 *
 * Protezione: try/catch globale in leggi().
 * Un pacchetto malformato ritorna null, non crasha mai.
 */
object AprsParser {

    private const val NODI_KMH = 1.852   // nodi → km/h
    private const val MPH_KMH = 1.609344 // mph → km/h
    private const val FT_M   = 0.3048    // piedi → metri

    private val reAlt   = Regex("/A=(-?\\d{6})")
    private val reRottaVel = Regex("^\\d{3}/\\d{3}")
    private val reVuoto = Regex("^(\\.{3}| {3})/(\\.{3}| {3})")
    private val reVs    = Regex("Vs([+-]?\\d+(?:\\.\\d+)?)")
    private val rePrfx  = Regex("^(PHG\\d{4}|RNG\\d{4}|DFS\\d{4}|T\\d{2}/C\\d{2})")
    private val reWx    = Regex("![Ww][\\x21-\\x7b!]{2}!")

    // Telemetria base91 tra '|', ack in coda ai messaggi, timestamp dello stato
    private val reTelemetria = Regex("\\|[\\x21-\\x7b]{4,14}\\|")
    private val reAck  = Regex("\\{[A-Za-z0-9]{1,5}(\\}[A-Za-z0-9]{0,5})?\\s*$")
    private val reTs   = Regex("^\\d{6}[zh/]")  // timestamp in pacchetti di stato '>'

    // Suffissi di due caratteri che gli apparati Mic-E aggiungono in coda al commento;
    // vengono tolti solo quando il commento non inizia con '>' o ']'.
    private val SUFFISSI_MICE = listOf(
        "_ ", "_\"", "_#", "_$", "_%", "_)", "_(",
        "_0", "_1", "_2", "_3", "_4", "_5", "_6", "_7", "_8", "_9",
        "|3", "|4",
        "(5", "(8",
        ":4", ":8",
        "*v", "~v",
        " X"
    )

    // -------------------------------------------------------------------------

    private class Lavoro(val src: String) {
        var lat     = 0.0
        var lon     = 0.0
        var alt     = 0.0
        var speed   = 0.0
        // −1 marks an absent course or raw value; meteo relies on this.
        var course  = -1
        var cseRaw  = -1
        var spdRaw  = -1
        var symTab  = ""
        var symCode = ""
        var name    = ""
        var kind    = -1
        var comment = ""
        var time    = ""
        var micE: String? = null
    }

    fun parse(line: String): AprsPos? = leggi(line)?.let {
        (it as? AprsPacchetto.Posizione)?.pos
    }


    /**
     * Parser generico APRS: classifica il payload e decodifica la posizione se presente.
     */
    fun leggi(line: String): AprsPacchetto? {
        // Any parsing exception, such as an index or number format error, becomes null.
        return try { leggiInterno(line.trim()) } catch (e: Exception) { null }
    }

    private fun leggiInterno(line: String): AprsPacchetto? {
        val gt    = line.indexOf('>')
        val colon = line.indexOf(':')
        // The source must be non-empty and '>' must come before the first ':'.
        if (gt < 1 || colon < 0 || colon < gt) return null

        val src  = line.substring(0, gt).trim()
        // Only the first path element is kept; Mic-E reads its latitude from it.
        val dst  = line.substring(gt + 1, colon).let { d ->
            val c = d.indexOf(','); if (c > 0) d.substring(0, c) else d
        }
        val info = line.substring(colon + 1)
        if (info.length < 2) return null

        val pos = Lavoro(src)
        when (info[0]) {

            // ----------------------------------------------------------------
            // Third-party traffic: }inner-packet
            // Il payload interno è un pacchetto APRS completo — lo parsiamo ricorsivamente.
            // src/dst del wrapper sono persi (irrilevanti per il display).
            // ----------------------------------------------------------------
            '}' -> {
                return leggiInterno(info.substring(1))
            }

            // ----------------------------------------------------------------
            // Messaggi (:) e telemetria (:PARM./UNIT./EQNS./BITS.)
            // ----------------------------------------------------------------
            ':' -> {
                // The addressee is 9 characters, padded with spaces, and followed by ':' at index
                // 10.
                if (info.length < 11) return null
                if (info[10] != ':') return null
                val dst = info.substring(1, 10).trim()
                val msg = info.substring(11)
                val tipo = when {
                    // ack and rej are checked first, so they are classified even when the
                    // addressee is a bulletin.
                    Regex("^ack[A-Za-z0-9]{1,5}").containsMatchIn(msg) -> TipoTesto.ACK
                    Regex("^rej[A-Za-z0-9]{1,5}").containsMatchIn(msg) -> TipoTesto.REJ
                    Regex("^(PARM|UNIT|EQNS|BITS)\\.").containsMatchIn(msg) -> TipoTesto.TELEMETRIA
                    dst.startsWith("BLN") || dst.startsWith("NWS") -> TipoTesto.BOLLETTINO
                    else -> TipoTesto.MESSAGGIO
                }
                val testo = if (tipo == TipoTesto.MESSAGGIO || tipo == TipoTesto.BOLLETTINO)
                    // The trailing {id is removed only from messages and bulletins; ack, rej and
                    // telemetry keep their text whole.
                    msg.replace(reAck, "") else msg
                return AprsPacchetto.Testo(src, dst, pulisciSpazi(testo), tipo)
            }

            // ----------------------------------------------------------------
            // Status report
            // ----------------------------------------------------------------
            '>' -> {
                var t = info.substring(1)
                // A leading 6-digit timestamp plus its z, h or / marker (7 characters) is dropped.
                if (t.length > 6 && reTs.containsMatchIn(t)) t = t.substring(7)
                return AprsPacchetto.Stato(src, pulisciSpazi(t))
            }

            // ----------------------------------------------------------------
            // Uncompressed position senza timestamp: ! o =
            // ----------------------------------------------------------------
            '!', '=' -> {
                pos.kind = 0; pos.name = src
                if (!parsePosition(info.substring(1), pos)) return null
            }

            // ----------------------------------------------------------------
            // Position con timestamp: / o @
            // ----------------------------------------------------------------
            '/', '@' -> {
                if (info.length < 9) return null
                pos.kind = 0; pos.name = src
                // Only the hhmmssh form is shown, for example "123456h" becomes "12:34:56";
                // day-based forms give an empty string.
                pos.time = ora(info.substring(1, 8))
                if (!parsePosition(info.substring(8), pos)) return null
            }

            // ----------------------------------------------------------------
            // Object: ;name + stato + timestamp + posizione
            // Il name è 9 char fissi, riempiti con spazi se più corto
            // ----------------------------------------------------------------
            ';' -> {
                if (info.length < 19) return null
                // Byte 10 is the object state: '*' for live, '_' for killed.
                if (info[10] == '_') return null  // killed — scartato
                pos.kind = 1
                pos.name = info.substring(1, 10).trim()
                pos.time = ora(info.substring(11, 18))
                if (!parsePosition(info.substring(18), pos)) return null
            }

            // ----------------------------------------------------------------
            // Item: name!posizione o name_posizione
            // Il name è 3-9 char prima del delimitatore ! o _.
            // ----------------------------------------------------------------
            ')' -> {
                // The search starts at index 4 so the name has at least 3 characters, and the
                // first '!' or '_' ends it.
                val end = minOf(10, info.length - 1)
                var delim = -1
                // name è 3-9 char dopo il ')' — cerca il delimitatore da piu corto a piu lungo
                // (evita di includere chars di posizione nel name se il name e short)
                for (i in 4..end) if (info[i]=='!' || info[i]=='_') { delim = i; break }
                if (delim < 0) return null
                if (info[delim] == '_') return null  // killed item — scartato
                pos.kind = 2
                pos.name = info.substring(1, delim).trim()
                if (!parsePosition(info.substring(delim + 1), pos)) return null
            }

            // ----------------------------------------------------------------
            // Mic-E: latitudine e bit di stato nel campo destinazione
            // ----------------------------------------------------------------
            '`', '\'', '\u001c', '\u001d' -> {
                pos.kind = 3; pos.name = src
                if (!parseMicE(dst, info, pos)) return null
            }

            else -> return null
        }

        if (pos.name.isEmpty()) return null

        // Read before the comment is cleaned, so Vs is found anywhere in it.
        val s = reVs.find(pos.comment)?.groupValues?.get(1)?.toDoubleOrNull()

        // Strip PHG/RNG/DFS/T/C dal commento per pulizia
        var comment = pos.comment
        if (pos.kind != 3) {
            rePrfx.find(comment)?.also { comment = comment.substring(it.value.length) }
        }

        // Meteo nel commento per il simbolo '_'
        var meteoTesto: String? = null
        // cseRaw and spdRaw are set only by the uncompressed ccc/sss form; otherwise they stay −1
        // and wind comes from the c/s fields.
        if (pos.symCode == "_" && pos.kind != 3) {
            val (wx, resto) = meteo(pos.cseRaw, pos.spdRaw, comment)
            meteoTesto = wx; comment = resto
            // Svuota corso/velocità — sono il vento, non il movimento
            pos.course = -1; pos.speed = 0.0
        }

        comment = reAlt.replace(comment, " ")
        comment = reWx.replace(comment, " ")
        comment = reTelemetria.replace(comment, " ")
        if (s != null) comment = reVs.replace(comment, " ")
        comment = pulisciSpazi(comment)

        // categoria reads the finished AprsPos, so it is set through copy after construction; the
        // 0 is only a placeholder. pos.comment keeps the raw text, while the cleaned one is passed
        // separately.
        return AprsPacchetto.Posizione(AprsPos(
            pos.src,
            pos.name,
            pos.lat,
            pos.lon,
            pos.alt,
            pos.speed,
            pos.course,
            pos.symTab,
            pos.symCode,
            pos.kind,
            0,
            pos.comment,
            pos.time,
            s,
            comment,
            pos.micE,
            meteoTesto
        ).let { it.copy(category = categoria(it)) })
    }

    // -------------------------------------------------------------------------
    // Utilità
    // -------------------------------------------------------------------------

    // Sostituisce tutti i caratteri di controllo ASCII con spazio, poi normalizza
    // spazi multipli.
    private fun pulisciSpazi(s: String): String =
        s.replace(Regex("[\\x00-\\x1f\\x7f]"), " ").replace(Regex("\\s+"), " ").trim()

    private fun ora(ts: String): String {
        if (ts.length != 7 || ts[6] != 'h') return ""
        if (!ts.substring(0, 6).all { it.isDigit() }) return ""
        return ts.substring(0, 2) + ":" + ts.substring(2, 4) + ":" +
               ts.substring(4, 6)
    }

    // -------------------------------------------------------------------------
    // Parser posizione uncompressed / compressed
    // -------------------------------------------------------------------------

    private fun parsePosition(d: String, pos: Lavoro): Boolean {
        if (d.isEmpty()) return false
        val c = d[0]
        val rest = when {
            c in '0'..'9' -> {
                if (d.length < 19) return false
                val la = d.substring(0, 8).replace(' ', '0')
                val lo = d.substring(9, 18).replace(' ', '0')
                pos.lat = la.substring(0,2).toDouble() + la.substring(2,7).toDouble() / 60.0
                if (la[7] == 'S') pos.lat = -pos.lat
                pos.lon = lo.substring(0,3).toDouble() + lo.substring(3,8).toDouble() / 60.0
                if (lo[8] == 'W') pos.lon = -pos.lon
                pos.symTab = d.substring(8, 9); pos.symCode = d.substring(18, 19)
                // Rotta/velocità opzionale
                val rest = d.substring(19)
                // Speed is in knots; the field is taken only when all 7 characters match ccc/sss.
                // A field of dot or space placeholders (".../...") is dropped and leaves both unknown.
                if (rest.length >= 7 && reRottaVel.containsMatchIn(rest.substring(0,7))) {
                    pos.cseRaw = rest.substring(0,3).toInt(); pos.spdRaw = rest.substring(4,7).toInt()
                    pos.course = pos.cseRaw; pos.speed = pos.spdRaw * NODI_KMH
                    rest.substring(7)
                } else if (reVuoto.containsMatchIn(rest)) rest.substring(7) else rest
            }
            else -> {
                if (d.length < 13) return false
                // The four base91 characters scale to degrees, so "!!!!" gives 90.0 latitude and
                // −180.0 longitude.
                pos.symTab = d.substring(0, 1); pos.lat = 90.0 - base91(d.substring(1, 5)) / 380926.0
                pos.lon = -180.0 + base91(d.substring(5, 9)) / 190463.0; pos.symCode = d.substring(9, 10)
                val a=d.substring(10,11)[0]; val b=d.substring(11,12)[0]; val cc=d.substring(12,13)[0]
                if (a != ' ') {
                    // When bits 3-4 of the type byte equal 0x10, the two bytes hold altitude as
                    // 1.002^cs feet. Otherwise they hold course (×4 degrees) and speed (1.08^n − 1
                    // knots). For example, a course byte of '!'+45 gives 180°.
                    if (((cc.code - 33) and 0x18) == 0x10) pos.alt = 1.002.pow((a.code-33)*91+(b.code-33)) * FT_M
                    else if (a in '!'..'z') { pos.course=(a.code-33)*4; pos.speed=(1.08.pow(b.code-33)-1.0)*NODI_KMH }
                }
                d.substring(13)
            }
        }
        val mm = reAlt.find(rest)
        if (mm != null) pos.alt = mm.groupValues[1].toDouble() * FT_M
        pos.comment = rest.trim()
        // 0,0 is treated as no fix and the packet is dropped.
        if (pos.lat == 0.0 && pos.lon == 0.0) return false
        if (abs(pos.lat)>90 || abs(pos.lon)>180) return false
        return true
    }

    // -------------------------------------------------------------------------
    // Mic-E
    // -------------------------------------------------------------------------

    private fun parseMicE(dst: String, info: String, pos: Lavoro): Boolean {
        if (dst.length < 6 || info.length < 9) return false
        val dc = IntArray(6); val bit = IntArray(3)
        var ns=0; var lof=0; var we=0
        for (i in 0..5) {
            val c = dst[i]
            dc[i] = when (c) {
                in '0'..'9' -> c.code - 0x30
                in 'A'..'J' -> c.code - 0x41
                in 'P'..'Y' -> c.code - 0x50
                'K','L','Z' -> 0
                else -> return false
            }
            // The first three characters carry the message bits: P..Z is standard (1), A..K is
            // custom (2), and digits or 'L' are 0.
            if (i<3) bit[i] = when(c) { in 'P'..'Z' -> 1; in 'A'..'K' -> 2; else -> 0 }
            if (i==3) ns=if(c>='P') 1 else 0
            if (i==4) lof=if(c>='P') 100 else 0
            if (i==5) we=if(c>='P') 1 else 0
        }
        // Mic-E latitude is six digits from the destination, ddmm.hh; the fourth character gives
        // north (≥'P') or south. For example, "S32U6T" gives digits 3,3,2,5,6,4, so 33 + 25.64/60
        // = 33.4273, north because 'U' ≥ 'P'.
        pos.lat = (dc[0]*10+dc[1]+(dc[2]*10+dc[3]+(dc[4]*10+dc[5])/100.0)/60.0)
            .let { if(ns==0) -it else it }
        // Gradi di longitudine: [180,190) −80°, [190,200) −190° (→ 0..9)
        var L = info[1].code-28 + lof
        // Adds back the 100° offset and folds the overflow. 180..189 becomes 100..109 and 190..199
        // becomes 0..9.
        if (L in 180..189) L -= 80
        if (L in 190..199) L -= 190
        var unit = info[2].code-28
        // Minutes of 60 or more come from codes shifted by a further 60, so subtracting 88 instead
        // of 28 brings them back to 0..59.
        if (unit >= 60) unit = info[2].code-88
        pos.lon = (L + (unit + (info[3].code-28)/100.0)/60.0).let { if(we!=0) -it else it }
        // Speed is the first byte times 10 plus the tens of the middle byte. Course is the units
        // of the middle byte times 100 plus the last byte. For example, 2, 35 and 20 give 23 knots
        // and 520; the 400 fold below turns 520 into 120.
        val spd=(info[4].code-28)*10+Math.floor((info[5].code-28)/10.0).toInt()
        val hdg=((info[5].code-28)%10)*100+(info[6].code-28)
        val sp=if(spd>=800) spd-800 else spd; val hd=if(hdg>=400) hdg-400 else hdg
        // In Mic-E the symbol code comes before the table, the reverse of the uncompressed order.
        pos.speed=sp*NODI_KMH; pos.course=hd; pos.symCode=info.substring(7,8); pos.symTab=info.substring(8,9)
        pos.micE=statoMicE(bit)
        var rest=info.substring(9)
        var gt=false
        // Leading '>' or ']' means trailing '=' or '^' is removed instead of the suffix list.
        if (rest.startsWith(">")||rest.startsWith("]")) { gt=true; rest=rest.substring(1) }
        // Altitudine Mic-E: 3 char base91 (metri + 10000) seguiti da '}'
        if (rest.length >= 4 && rest[3] == '}') {
            // For example, "\"3r" gives (1·91+18)·91+81 = 10000, which is 0 m.
            pos.alt = (base91(rest.substring(0, 3)) - 10000).toDouble()
            rest = rest.substring(4)
        }
        if (gt && (rest.endsWith("=")||rest.endsWith("^"))) rest = rest.dropLast(1)
        // Suffixes are matched in list order and only the first match is removed, always two
        // characters.
        if (!gt) for(s in SUFFISSI_MICE) if (rest.endsWith(s)) { rest=rest.dropLast(2); break }
        pos.comment=rest.trim()
        if (pos.lat==0.0&&pos.lon==0.0) return false
        if (abs(pos.lat)>90||abs(pos.lon)>180) return false
        return true
    }

    private fun statoMicE(bit:IntArray): String {
        var cus=false; for(b in bit) if(b==2){cus=true;break}
        val sav=(if(bit[0]!=0) 4 else 0)+(if(bit[1]!=0) 2 else 0)+(if(bit[2]!=0) 1 else 0)
        // Any custom bit makes the code custom. All-zero bits mean Emergency in both families. For
        // example, bits [1,1,1] give sav 7, which is Off Duty.
        return if(cus) if(sav!=0) "Custom-${7-sav}" else "Emergency"
        else when(sav) { 7->"Off Duty"; 6->"En Route"; 5->"In Service"; 4->"Returning"; 3->"Committed"; 2->"Special"; 1->"Priority"; else->"Emergency" }
    }

    // -------------------------------------------------------------------------
    // Weather
    // -------------------------------------------------------------------------

    private fun meteo(cse:Int, spd:Int, commento:String): Pair<String?,String> {
        val p=mutableListOf<String>()
        // Vento da rotta/velocità della posizione, se presenti
        if (cse>=0&&spd>=0) p.add("Wind $cse° ${(spd*MPH_KMH).roundToInt()} km/h")
        // Numero di cifre per ogni campo meteo
        val cifreCampo=mapOf('c' to 3,'s' to 3,'g' to 3,'t' to 3,'r' to 3,'p' to 3,'P' to 3,'h' to 2,'b' to 5,'L' to 3,'l' to 3,'#' to 3)
        var r=commento
        while(r.isNotEmpty()){
            val k=r[0]
            val cifre=cifreCampo[k]?:break
            if(r.length<cifre+1) break
            val raw=r.substring(1,cifre+1)
            // Valore numerico o placeholder di soli punti/spazi
            if(!raw.matches(Regex("^(-?\\d+|\\.+| +)$"))) break
            r=r.substring(cifre+1)
            // Placeholder fields of dots or spaces are consumed but add nothing.
            val v=raw.trim().toIntOrNull()?:continue
            when(k){
                'c'->if(cse<0) p.add("Wind ${v}°")
                's'->if(spd<0) p.add("${(v*MPH_KMH).roundToInt()} km/h")
                'g'->p.add("gust ${(v*MPH_KMH).roundToInt()} km/h")
                't'->p.add("%.1f°C".format(Locale.US, (v-32)*5.0/9.0))
                'r'->p.add("rain 1h %.1f mm".format(Locale.US, v*0.254))
                'p'->p.add("rain 24h %.1f mm".format(Locale.US, v*0.254))
                'P'->p.add("rain since midnight %.1f mm".format(Locale.US, v*0.254))
                // umidità 00 = 100%
                'h'->p.add("${if(v==0) 100 else v}%")
                'b'->p.add("%.1f hPa".format(Locale.US, v/10.0))
                'L'->p.add("$v W/m²")
                'l'->p.add("${v+1000} W/m²")
            }
        }
        return Pair(if(p.isEmpty()) null else p.joinToString(", "), r)
    }

 // -------------------------------------------------------------------------
 // Base 91
 // -------------------------------------------------------------------------

 private fun base91(s:String): Long { var v=0L; for(ch in s){ val x=ch.code-33; v=v*91+if(x in 0..90) x else 0 }; return v }

 /**
  * Order matters: a weather symbol wins over object or item, those win over digipeater, and a
  * moving station wins over the symbol list.
  */
 fun categoria(p: AprsPos): Int {
 val sym = p.symCode
 if (sym.length != 1) return 3
 if (sym == "_" || sym == "W") return 4
 if (p.kind==1 || p.kind==2 || sym == "O") return 2
 if (sym in "#r&") return 5
 if (p.kind == 3 || p.speedKmh > 0) return 1
 if (sym in ">uvjUb<s'X[kRSYaCfg=") return 1
 return 3
 }

 fun categoriaNome(cat:Int): String = when(cat) { 1->"MOBILE"; 2->"BALLOON/OBJ"; 3->"FIXED"; 4->"WEATHER"; 5->"DIGI/RPT"; else->"?" }
}
