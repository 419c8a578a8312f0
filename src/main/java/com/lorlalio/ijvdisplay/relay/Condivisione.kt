package com.lorlalio.ijvdisplay.relay

/**
 * Raccoglie le righe da condividere sul relay. Ogni tipo ("chiave") ha il
 * suo passo minimo fra due invii. Qui anche la ricomposizione dei messaggi
 * AIS divisi in più frammenti.
 */
class Condivisione {

    private val mandatoQuando = HashMap<String, Long>()
    private val daMandare = ArrayList<List<String>>()
    // Frammenti in attesa di tutti i pezzi di un messaggio, chiave id|canale|totale
    private val partiAis = ArrayList<Pair<String, String>>()

    /**
     * Aggiunge al prossimo invio le righe di una chiave, salvo che la chiave
     * sia ancora in attesa del suo passo minimo.
     */
    @Synchronized
    fun aggiungi(chiave: String, righe: List<String>, passoMs: Long,
                 adesso: Long = System.currentTimeMillis()) {
        if (righe.isEmpty()) return
        val ultimo = mandatoQuando[chiave]
        // A rejected call is dropped, not queued, and does not move the timestamp.
        if (ultimo != null && adesso - ultimo < passoMs) return
        mandatoQuando[chiave] = adesso
        // Clearing resets every key's wait, so the next call for any key is accepted.
        if (mandatoQuando.size > 2000) mandatoQuando.clear() // svuota oltre 2000 chiavi
        daMandare.add(righe)
    }

    /**
     * Raccoglie i frammenti di un messaggio AIS multiplo: restituisce tutti i
     * frammenti quando arriva l'ultimo, lista vuota mentre ne mancano, la
     * riga stessa se il messaggio non è frammentato.
     */
    @Synchronized
    fun gruppoAis(riga: String): List<String> {
        val campi = riga.split(',')
        val n = campi.getOrNull(1)?.toIntOrNull()
        val m = campi.getOrNull(2)?.toIntOrNull()
        // Field 1 is the fragment total and field 2 is this fragment's number. Unparsable or
        // single-fragment lines pass through unchanged.
        if (campi.size < 5 || n == null || m == null || n <= 1) return listOf(riga)
        val chiave = "${campi[3]}|${campi[4]}|$n"
        if (m == 1) partiAis.removeAll { it.first == chiave } // nuovo giro, scarta vecchi residui
        partiAis.add(chiave to riga)
        // This drops the oldest fragment of any message, so many interleaved messages can lose
        // parts.
        if (partiAis.size > 40) partiAis.removeAt(0) // limite ai frammenti in attesa
        if (m < n) return emptyList()
        val gruppo = partiAis.filter { it.first == chiave }.map { it.second }
        partiAis.removeAll { it.first == chiave }
        // A duplicate or missing fragment leaves the count different from n, and then the whole
        // message is discarded.
        return if (gruppo.size == n) gruppo else emptyList() // manca qualche frammento
    }

    /**
     * Pacchetti pronti per il relay, svuotando la coda: un gruppo che da
     * solo supera i 1200 byte si perde.
     */
    @Synchronized
    fun prendi(): List<ByteArray> {
        if (daMandare.isEmpty()) return emptyList()
        val pacchetti = Relay.pacchetti(daMandare)
        daMandare.clear()
        return pacchetti
    }

    companion object {
        // Passi minimi per tipo
        const val PASSO_AIS_MS = 10_000L
        const val PASSO_AIS_STATICO_MS = 60_000L
        const val PASSO_MS = 5_000L
    }
}
