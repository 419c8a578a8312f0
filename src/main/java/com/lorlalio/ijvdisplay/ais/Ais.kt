package com.lorlalio.ijvdisplay.ais

import kotlin.math.abs

/**
 * Decodifica i messaggi AIS dalle frasi NMEA !AIVDM/!AIVDO e tiene il quadro delle navi viste,
 * per MMSI. Le navi tenute sono al massimo [MAX_NAVI]: oltre, si butta via la più vecchia.
 */
class Ais {

    /**
     * This counts lines dropped for checksum, fields, armoring or a short payload, but not other
     * sentences or ignored message types.
     */
    var scartate = 0
        private set
    private val navi = LinkedHashMap<Long, Nave>()
    private val inCorso = HashMap<String, Attesa>()

    /** Orologio usato per far scadere le frasi in più parti rimaste incomplete. */
    var adesso: () -> Long = { System.currentTimeMillis() }

    val count: Int get() = navi.size
    fun nave(mmsi: Long): Nave? = navi[mmsi]

    fun pulisci() {
        navi.clear()
        inCorso.clear()
    }

    /**
     * Decodifica una riga NMEA: null se non è AIVDM/AIVDO, se è un frammento ancora incompleto,
     * se il tipo di messaggio non interessa, o se la frase è storta (si conta in [scartate]).
     */
    fun leggi(riga: String): EsitoAis? {
        val t = riga.trim()
        // Non-AIS lines return null without being counted in scartate.
        if (!eAis(t)) return null
        if (!checksumGiusto(t)) {
            scartate++
            return null
        }
        val fino = t.lastIndexOf('*')
        // campi[0] is AIVDM or AIVDO. Then come 1 part count, 2 part number, 3 sequence id, 4
        // channel, 5 payload and 6 fill bits.
        val campi = t.substring(1, if (fino > 0) fino else t.length).split(',')
        // 7 campi come minimo: fino a [6] incluso, quello del padding di fine payload.
        val frammenti = campi.getOrNull(1)?.toIntOrNull()
        val parte = campi.getOrNull(2)?.toIntOrNull()
        val padding = campi.getOrNull(6)?.toIntOrNull()
        if (campi.size < 7 || frammenti == null || parte == null || padding == null ||
            frammenti < 1 || frammenti > 9 || parte < 1 || parte > frammenti
        ) {
            scartate++
            return null
        }
        val canale = campi[4].firstOrNull() ?: ' '
        val payload = if (frammenti == 1) {
            campi[5]
        } else {
            // Frase in più parti: le parti si riuniscono per id di sequenza, canale e numero di parti;
            // quelle in attesa da più di PARTI_VALIDE_MS si scartano.
            val ora = adesso()
            inCorso.entries.removeAll { ora - it.value.quando > PARTI_VALIDE_MS }
            // Example: sequence 3, channel A and 2 parts give the key "3|A|2".
            val chiave = "${campi[3]}|${canale}|$frammenti"
            var a = inCorso[chiave]
            // A later part with nothing pending also opens a new entry. quando is kept from
            // creation, so the 10 s window runs from the first part received.
            if (parte == 1 || a == null) {
                // Un primo pezzo sostituisce sempre lo storico col medesimo id: è un nuovo giro.
                a = Attesa(arrayOfNulls(frammenti), ora)
            }
            a.parti[parte - 1] = campi[5]
            inCorso[chiave] = a
            // Parts may arrive in any order and are joined by part number.
            if (a.parti.any { it == null }) return null // incompleto: niente ancora
            inCorso.remove(chiave)
            a.parti.joinToString("")
        }
        val bit = bit(payload, padding) ?: run {
            scartate++
            return null
        }
        // u throws on a short payload, while testo clamps instead and never throws.
        return try {
            decodifica(bit, canale)
        } catch (e: IndexOutOfBoundsException) {
            // Payload più corto di quanto promesso dal suo tipo: messaggio storto, non un crash.
            scartate++
            null
        }
    }

    private fun prendi(mmsi: Long): Nave {
        navi[mmsi]?.let { return it }
        // An existing ship is returned without being reinserted, so eviction removes the
        // first-seen MMSI, not the least recently heard.
        if (navi.size >= MAX_NAVI) navi.remove(navi.keys.first()) // LinkedHashMap: primo=più vecchio
        return Nave(mmsi).also { navi[mmsi] = it }
    }

    /** [b] contiene un byte 0/1 per ciascun bit del payload. */
    private fun decodifica(b: ByteArray, canale: Char): EsitoAis? {
        val tipo = u(b, 0, 6).toInt()
        if (tipo !in 1..3 && tipo != 5 && tipo != 18 && tipo != 19 && tipo != 24) {
            return null // altri tipi di messaggio: ignorati
        }
        // The MMSI is 30 bits from bit 8. The ship is created, possibly evicting another, before
        // any later field can throw.
        val n = prendi(u(b, 8, 30)).also { it.canale = canale }
        var fix = false
        when (tipo) {
            1, 2, 3 -> {
                n.classeB = false
                n.stato = u(b, 38, 4).toInt()
                fix = posizione(n, u(b, 50, 10), s(b, 61, 28), s(b, 89, 27), u(b, 116, 12), u(b, 128, 9))
            }
            5 -> {
                n.classeB = false
                n.nominativo = testo(b, 70, 7)
                n.nome = testo(b, 112, 20)
                n.tipoNave = u(b, 232, 8).toInt()
                n.destinazione = testo(b, 302, 20)
            }
            18, 19 -> {
                n.classeB = true
                fix = posizione(n, u(b, 46, 10), s(b, 57, 28), s(b, 85, 27), u(b, 112, 12), u(b, 124, 9))
                // 271 bits are needed to read the ship type at bits 263..270.
                if (tipo == 19 && b.size >= 271) {
                    // 19 = 18 con coda: nome e tipo di nave.
                    testo(b, 143, 20).takeIf { it.isNotEmpty() }?.let { n.nome = it }
                    n.tipoNave = u(b, 263, 8).toInt()
                }
            }
            24 -> {
                // 24: la parte A porta il nome, la parte B il tipo di nave e il nominativo.
                n.classeB = true
                // Part number 0 is read as part A, and any other value as part B.
                if (u(b, 38, 2) == 0L) {
                    testo(b, 40, 20).takeIf { it.isNotEmpty() }?.let { n.nome = it }
                } else {
                    n.tipoNave = u(b, 40, 8).toInt()
                    n.nominativo = testo(b, 90, 7)
                }
            }
        }
        return EsitoAis(n, tipo, fix)
    }

    private class Attesa(val parti: Array<String?>, val quando: Long)

    companion object {
        const val MAX_NAVI = 300              // vedi la descrizione di classe
        private const val PARTI_VALIDE_MS = 10_000L

        fun eAis(riga: String) = riga.startsWith("!AIVDM,") || riga.startsWith("!AIVDO,")

        /**
         * Checksum NMEA: XOR dei caratteri tra '!' e '*', confrontato coi due esadecimali dopo '*'.
         * Una frase senza '*' vale come giusta.
         */
        private fun checksumGiusto(t: String): Boolean {
            val star = t.lastIndexOf('*')
            if (star < 0) return true
            // Fewer than two characters after '*' count as a bad checksum.
            if (star + 3 > t.length) return false // checksum troncato
            val dato = t.substring(star + 1, star + 3).toIntOrNull(16) ?: return false
            var acc = 0
            // The XOR runs from index 1 to just before '*'. Masking to 8 bits keeps the sum
            // comparable with the two hex digits, which may be upper or lower case.
            for (i in 1 until star) acc = acc xor t[i].code // dopo il '!' fino al '*'
            return (acc and 0xFF) == dato
        }

        /** Dal payload armato a 6 bit per carattere a un byte 0/1 per bit, senza i bit di riempimento. */
        private fun bit(payload: String, padding: Int): ByteArray? {
            val sb = ArrayList<Byte>(payload.length * 6)
            for (c in payload) {
                var v = c.code - 48
                // Accepted codes are 48..87 and 96..135. Values above 40 drop another 8, so 'w'
                // (119) gives 63 and '0' gives 0.
                if (v < 0 || v > 87 || (v in 40 until 48)) return null // fuori armatura
                if (v > 40) v -= 8
                for (i in 5 downTo 0) sb.add(((v shr i) and 1).toByte())
            }
            // Fill bits outside 1..5, or more than the bits present, are left in place.
            if (padding in 1..5 && padding <= sb.size) repeat(padding) { sb.removeAt(sb.size - 1) }
            return sb.toByteArray()
        }

        private fun u(b: ByteArray, da: Int, n: Int): Long {
            if (da + n > b.size) throw IndexOutOfBoundsException()
            var v = 0L
            for (i in 0 until n) v = (v shl 1) or b[da + i].toLong()
            return v
        }

        /** Complemento a due su n bit. */
        private fun s(b: ByteArray, da: Int, n: Int): Long {
            val v = u(b, da, n)
            // Example: 28 bits all set read as 2^28−1 and are returned as −1.
            return if (v and (1L shl (n - 1)) != 0L) v - (1L shl n) else v
        }

        /** Sei bit a carattere, metà sotto lo spazio: + 64. Fermarsi al primo '@'. */
        private fun testo(b: ByteArray, da: Int, caratteri: Int): String {
            // Only whole 6-bit characters that fit are read, so a short payload gives a shorter or
            // empty string.
            val n = minOf(caratteri, (b.size - da) / 6)
            if (n <= 0) return ""
            val sb = CharArray(n)
            for (i in 0 until n) {
                var v = u(b, da + i * 6, 6).toInt()
                // Values 0..31 map to 64..95, so 1 becomes 'A' and 0 becomes '@'.
                if (v < 32) v += 64
                sb[i] = v.toChar()
            }
            return String(sb).split('@')[0].trim()
        }

        /**
         * Velocità, rotta e prua si aggiornano sempre; lat/lon solo se valide e non 0/0.
         * Restituisce true se la posizione è stata presa.
         */
        private fun posizione(n: Nave, sog: Long, lon: Long, lat: Long, cog: Long, prua: Long): Boolean {
            // Speed is in tenths of a knot, so 123 gives 12.3 and 1023 gives none. Course is also
            // in tenths, and 3600 or more gives none.
            n.sogNodi = if (sog == 1023L) null else sog / 10.0
            n.cog = if (cog >= 3600L) null else cog / 10.0
            n.prua = if (prua < 360L) prua.toInt() else null
            // Units are 1/10000 minute: 27,000,000 gives 45.0 degrees.
            val la = lat / 600000.0
            val lo = lon / 600000.0
            // && binds tighter than ||, so only the both-zero position is rejected, not a single
            // zero axis.
            if (abs(la) > 90.0 || abs(lo) > 180.0 || la == 0.0 && lo == 0.0) return false
            n.lat = la
            n.lon = lo
            return true
        }

        /** Etichetta del tipo di nave. */
        fun nomeTipo(t: Int): String = when (t) {
            in 20..29 -> "Wing in ground"
            30 -> "Fishing"
            31, 32 -> "Towing"
            33 -> "Dredging"
            34 -> "Diving"
            35 -> "Military"
            36 -> "Sailing"
            37 -> "Pleasure craft"
            in 40..49 -> "High speed craft"
            50 -> "Pilot"
            51 -> "Search and rescue"
            52 -> "Tug"
            53 -> "Port tender"
            55 -> "Law enforcement"
            58 -> "Medical"
            in 60..69 -> "Passenger"
            in 70..79 -> "Cargo"
            in 80..89 -> "Tanker"
            0 -> ""
            else -> "Other"
        }

        fun nomeStato(s: Int): String = when (s) {
            0 -> "Under way using engine"
            1 -> "At anchor"
            2 -> "Not under command"
            3 -> "Restricted manoeuvrability"
            4 -> "Constrained by draught"
            5 -> "Moored"
            6 -> "Aground"
            7 -> "Engaged in fishing"
            8 -> "Under way sailing"
            14 -> "AIS-SART"
            else -> ""
        }
    }
}
