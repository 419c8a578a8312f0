package com.lorlalio.ijvdisplay.ingresso

import com.lorlalio.ijvdisplay.ais.Ais

object Formati {
    /** Richiesta da inviare al demodulatore. */
    const val RICHIESTA = "?IJV\r\n"
    private val reBanner = Regex("""^IJV V\d""")
    /** Frame TNC2: MITTENTE>PATH[,PATH]*:corpo. Mittente 1-9 caratteri
     *  alfanumerici/trattino, senza ':' né spazi prima del '>' (così
     *  una riga di log tipo "alle 12:00: errore" non viene presa per un pacchetto). */
    private val reTnc2 = Regex("""^[A-Za-z0-9-]{1,9}>[^:\s]*:""")
    private val reAcars = Regex("""^ACARS \d{3}\.\d{3} """)
    /** Messaggio DSC: "DSC 156.525 ..". */
    private val reDsc = Regex("""^DSC \d{3}\.\d{3}( |$)""")
    /** Inizio parziale di un frame TNC2 (mittente ed eventuale path, senza ':'). */
    private val reTnc2Inizio = Regex("""^[A-Za-z0-9-]{1,9}(>[A-Za-z0-9,*-]*)?$""")

    /** Intestazione di trama `#IJV modulo chiave=valore …` / `#IJV END modulo`. */
    fun intestazione(riga: String): Intestazione? {
        val s = riga.trim()
        if (!s.startsWith("#IJV ")) return null
        // substring(5) drops "#IJV ". Repeated whitespace yields no empty tokens.
        val toks = s.substring(5).trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (toks.isEmpty()) return null
        // END is case-insensitive. A missing module name gives an empty modulo.
        if (toks[0].equals("END", true)) {
            val mod = toks.getOrNull(1).orEmpty().uppercase()
            return Intestazione(mod, "", emptyMap(), true, emptyList())
        }
        val modulo = toks[0].uppercase()
        val chiavi = mutableMapOf<String, String>()
        val parole = mutableListOf<String>()
        var versione = ""
        toks.drop(1).forEachIndexed { i, t ->
            val eq = t.indexOf('=')
            when {
                // Because eq must be > 0, a token like "=x" goes to parole. Keys are lowercased,
                // values are kept as they are, and a repeated key keeps its last value.
                eq > 0 -> chiavi[t.substring(0, eq).lowercase()] = t.substring(eq + 1)
                // A version counts only as the first token after the module: "#IJV SSTV v2 img
                // len=900" gives versione v2, parole [img] and len 900.
                i == 0 && Regex("""^v\d+$""", RegexOption.IGNORE_CASE).matches(t) -> versione = t.lowercase()
                else -> parole += t.lowercase()
            }
        }
        return Intestazione(modulo, versione, chiavi, false, parole)
    }

    /** Lunghezza del blocco dati dichiarata (len= per img/scan/line), o 0 */
    fun lunghezzaBlocco(riga: String): Int {
        val i = intestazione(riga) ?: return 0
        if (i.fine || (!i.parole.contains("img") && !i.parole.contains("scan")
                    && !i.parole.contains("line"))) return 0
        // A missing, non-numeric, zero or negative len gives 0.
        return i.chiavi["len"]?.toIntOrNull()?.takeIf { it > 0 } ?: 0
    }

    fun banner(riga: String): Boolean = reBanner.containsMatchIn(riga.trim())
    fun tnc2(riga: String): Boolean = reTnc2.containsMatchIn(riga)
    fun acars(riga: String): Boolean = reAcars.containsMatchIn(riga)
    fun dsc(riga: String): Boolean = reDsc.containsMatchIn(riga)
    fun messaggio(riga: String): Boolean = acars(riga) || dsc(riga)
    fun ais(riga: String): Boolean = Ais.eAis(riga.trimStart())

    /** Plausibilità di un inizio di riga (niente '\n' ancora visto): vero se una
     *  delle forme note di trama può nascere da parziale. */
    fun inizioPlausibile(parziale: String): Boolean {
        if (parziale.isEmpty()) return true
        // Both directions count: "#IJ" may still become the marker, and "#IJV SST" already extends
        // it.
        if ("#IJV ".startsWith(parziale) || parziale.startsWith("#IJV ")) return true
        if (tnc2(parziale)) return true
        // For example "N0CALL>APRS" before its ':' has arrived.
        if (reTnc2Inizio.matches(parziale)) return true
        return listOf("ACARS ", "DSC ", "IJV V", "!AIVDM,").any { it.startsWith(parziale) || parziale.startsWith(it) }
    }

    /** Decide la Vista da un modulo sincronizzato ("APRS" -> MAPPA, ecc.) */
    fun vistaDelModulo(m: String): Vista {
        // Separators are dropped, so "rs-41" and "Rs 41" both map to MAPPA.
        val u = m.uppercase().replace(" ", "").replace("_", "").replace("-", "")
        return when {
            u.startsWith("RS41") || u.startsWith("APRS") || u.startsWith("AIS") -> Vista.MAPPA
            // This uses contains, not startsWith, so a name with ACARS anywhere in it maps to
            // MESSAGGI.
            u.contains("ACARS") || u.startsWith("DSC") -> Vista.MESSAGGI
            u.startsWith("SSTV") -> Vista.SSTV
            u.startsWith("WEFAX") -> Vista.FAX
            u.startsWith("RADAR") || u == "GPS" -> Vista.RADAR
            else -> Vista.TERMINALE
        }
    }
}
