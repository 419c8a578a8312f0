package com.lorlalio.ijvdisplay.ingresso

/**
 * Tipo di DATO RICEVUTO, con la vista da cui partire e i punti di
 * vista proposti.
 */
enum class TipoDato(
    val etichetta: String,
    /** Vista mostrata per prima. */
    val partenza: Vista,
    /** I punti di vista proposti. */
    val scelte: List<Vista>,
) {
    RS41("RS41 sondes", Vista.MAPPA, listOf(Vista.MAPPA, Vista.TERMINALE)),
    AIS("AIS ships", Vista.MAPPA, listOf(Vista.MAPPA, Vista.TERMINALE)),
    APRS_POSIZIONE("APRS with position", Vista.MAPPA, listOf(Vista.MAPPA, Vista.APRS, Vista.TERMINALE)),
    APRS_ALTRO("APRS messages, status", Vista.APRS, listOf(Vista.APRS, Vista.MESSAGGI, Vista.TERMINALE)),
    ACARS("ACARS", Vista.MESSAGGI, listOf(Vista.MESSAGGI, Vista.TERMINALE)),
    DSC("DSC", Vista.MESSAGGI, listOf(Vista.MESSAGGI, Vista.TERMINALE)),
    TESTO("RTTY, CW, NAVTEX", Vista.TERMINALE, listOf(Vista.TERMINALE)),
    SSTV("SSTV", Vista.SSTV, listOf(Vista.SSTV)),
    WEFAX("WEFAX weather fax", Vista.FAX, listOf(Vista.FAX)),
    RADAR("Radar, GPS", Vista.RADAR, listOf(Vista.RADAR, Vista.MAPPA, Vista.TERMINALE)),
    ;
    companion object {
        /**
         * Il tipo di dato di un esito: dal suo modulo, se noto;
         * altrimenti dalla vista che l'esito indica.
         */
        fun di(e: Esito): TipoDato = when {
            // A known module decides first. The view is used only when the module matches none of
            // these.
            e.modulo == "RS41" -> RS41
            // APRS splits on the view: MAPPA means a report with position.
            e.modulo == "APRS" -> if (e.vista == Vista.MAPPA) APRS_POSIZIONE else APRS_ALTRO
            e.modulo == "ACARS" -> ACARS
            e.modulo == "DSC" -> DSC
            e.modulo == "SSTV" -> SSTV
            e.modulo == "AIS" -> AIS
            e.modulo == "WEFAX" -> WEFAX
            // GPS shares the RADAR type.
            e.modulo == "RADAR" || e.modulo == "GPS" -> RADAR
            else -> when (e.vista) {
                Vista.MAPPA -> APRS_POSIZIONE
                Vista.APRS -> APRS_ALTRO
                Vista.MESSAGGI -> ACARS
                Vista.SSTV -> SSTV
                Vista.FAX -> WEFAX
                Vista.TERMINALE -> TESTO
                Vista.RADAR -> RADAR
            }
        }

        /** L'etichetta breve di una vista. */
        fun nomeVista(v: Vista): String = when (v) {
            Vista.MAPPA -> "MAP"
            Vista.APRS -> "APRS"
            Vista.MESSAGGI -> "MSG"
            Vista.SSTV -> "SSTV"
            Vista.FAX -> "FAX"
            Vista.TERMINALE -> "TERM"
            Vista.RADAR -> "RADAR"
        }
    }
}
