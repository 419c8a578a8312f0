package com.lorlalio.ijvdisplay.igate

import java.util.Locale

/**
 * La posta della stazione: memoria e ripetizioni, tutta qui (niente Android,
 * niente rete).
 *
 * Quel che fa:
 *  - dà a ogni messaggio nostro un numero e risponde con l'ack a quelli numerati
 *  - tiene memoria: le cose mandate e quelle arrivate, con l'ora
 *  - ripete ogni trenta secondi le cose che nessuno ha ancora preso in carico,
 *    fino a cinque volte
 *  - scarta i doppi: lo stesso numero dalla stessa stazione, in dieci minuti,
 *    non diventa due cose
 */
class Posta(
    private val orologio: () -> Long = { System.currentTimeMillis() },
    primoNumero: Int = 1,
) {
    enum class Strada { ARIA, INTERNET }

    /** Gli stati di una cosa nostra. Quelle arrivate sono consegnate, punto. */
    enum class Stato { IN_CORSO, CONSEGNATO, RIFIUTATO, NON_CONSEGNATO }

    /** Il pezzo di pacchetto da mandare tale e quale. */
    data class Uscita(val strada: Strada, val campo: String)

    /** Una voce della memoria: visibile alla pagina messaggi. */
    class Voce(
        /** Vero se è arrivata da qualcuno, falso se l'abbiamo mandata noi. */
        val entrata: Boolean,
        /** A chi va il pacchetto, o chi l'ha scritto. */
        val chi: String,
        val testo: String,
        val ora: Long,
        val strada: Strada,
        /** Il numero del messaggio, se c'è. */
        val numero: String?,
    ) {
        /** I tentativi di invio fatti finora. */
        @Volatile var tentativi = 0
        @Volatile var prossimo = 0L
        @Volatile var stato: Stato = if (entrata) Stato.CONSEGNATO else Stato.IN_CORSO
    }

    private val voci = ArrayList<Voce>()

    /** I numeri già visti da ogni stazione: per far tacere i doppi. */
    private val visti = HashMap<String, Long>()
    private var numero: Int = primoNumero.coerceIn(1, 99)

    /** Una copia a posto per la pagina messaggi: la memoria non si sporca. */
    @Synchronized
    fun elenco(): List<Voce> = voci.toList()

    /**
     * Quel che arriva da una stazione. Dà l'ack da mandare all'istante a
     * chi ha scritto (anche se la cosa è un doppio) e, se è nuova, la mette
     * in memoria.
     */
    @Synchronized
    fun arrivo(da: String, info: String, strada: Strada): Pair<List<Uscita>, Boolean> {
        // Needs a 9-character addressee between ':' at 0 and ':' at 10; anything shorter or shaped
        // otherwise gives no ack, stores nothing and reports no change.
        if (info.length < 11 || info[0] != ':' || info[10] != ':') return emptyList<Uscita>() to false
        val corpo = info.substring(11)
        // Il numero di messaggio, in coda dopo '{': al massimo cinque caratteri.
        val coda = corpo.lastIndexOf('{')
        val testo = if (coda >= 0) corpo.substring(0, coda) else corpo
        // The number is what follows the last '{', trimmed, cut at '}', at most 5 characters. For
        // example "ciao{12}" gives text "ciao" and number "12"; "ciao{" gives no number.
        val quale = if (coda >= 0) corpo.substring(coda + 1).trim().substringBefore('}').take(5)
            .ifEmpty { null } else null
        val m = testo.lowercase(Locale.ROOT)
        // Only an unnumbered ack or rej closes one of ours. "ack05" closes the latest in-progress
        // message numbered "05" sent to that same station.
        if (quale == null && (m.startsWith("ack") || m.startsWith("rej"))) {
            // Un ack o rej senza numero proprio: chiude la nostra cosa in corso con quel numero.
            val numeroAck = testo.substring(3).trim()
            val mia = voci.lastOrNull {
                !it.entrata && it.numero == numeroAck && it.chi.equals(da, ignoreCase = true) &&
                    it.stato == Stato.IN_CORSO
            } ?: return emptyList<Uscita>() to false
            mia.stato = if (m.startsWith("ack")) Stato.CONSEGNATO else Stato.RIFIUTATO
            return emptyList<Uscita>() to true
        }
        val risposta = quale?.let { listOf(Uscita(strada, campo(da, "ack$it"))) } ?: emptyList()
        val adesso = orologio()
        // Spazza i doppi da tanto.
        visti.entries.removeAll { adesso - it.value > DOPPIONE_MS }
        if (quale != null) {
            // The NUL separator keeps station and number apart; station case is ignored.
            val chiave = da.uppercase(Locale.ROOT) + "\u0000" + quale
            // A duplicate still gets its ack, because the first ack may have been lost.
            if (visti.containsKey(chiave)) return risposta to false
            visti[chiave] = adesso
        }
        voci.add(Voce(true, da.uppercase(Locale.ROOT), testo, adesso, strada, quale))
        return risposta to true
    }

    /** Una cosa nostra, col prossimo numero di messaggio (da 01 a 99, poi da capo). */
    @Synchronized
    fun scrivi(dest: String, testo: String, strada: Strada): Voce {
        val numStr = "%02d".format(numero)
        // After 99 comes 01; 00 is never used.
        numero = if (numero >= 99) 1 else numero + 1
        val pulito = pulisci(testo)
        val voce = Voce(false, dest.uppercase(Locale.ROOT), pulito, orologio(), strada, numStr)
        voci.add(voce)
        return voce
    }

    /**
     * Le ripetizioni dovute: ogni trenta secondi, fino a cinque volte; dopo
     * la cosa resta non consegnata. Il secondo valore dice se qualcosa è cambiato.
     */
    @Synchronized
    fun daMandare(): Pair<List<Uscita>, Boolean> {
        val adesso = orologio()
        val uscite = ArrayList<Uscita>()
        var tocca = false
        for (v in voci) {
            // A new message has prossimo 0, so the first call sends it at once.
            if (v.entrata || v.stato != Stato.IN_CORSO || adesso < v.prossimo) continue
            tocca = true
            // With a first send at 0 s, repeats follow at 30, 60, 90 and 120 s. The check at 150 s
            // marks it undelivered, which still counts as a change.
            if (v.tentativi >= TENTATIVI) {
                v.stato = Stato.NON_CONSEGNATO
                continue
            }
            v.tentativi++
            v.prossimo = adesso + PASSO_MS
            uscite.add(Uscita(v.strada, campo(v.chi, v.testo, v.numero)))
        }
        return uscite to tocca
    }

    /** La memoria vuota. */
    @Synchronized
    fun svuota() = voci.clear()

    companion object {
        const val TENTATIVI = 5
        const val PASSO_MS = 30_000L
        const val DOPPIONE_MS = 600_000L
        const val TESTO_MAX = 67

        /** Il campo messaggio di un pacchetto, col numero se c'è. */
        fun campo(dest: String, testo: String, numero: String? = null): String =
            ":" + dest.uppercase(Locale.ROOT).padEnd(9).take(9) + ":" + testo +
                (if (numero != null) "{$numero" else "")

        /** Accetta il testo solo stampabile (niente tubo, tilde e graffa), al massimo TESTO_MAX caratteri. */
        fun pulisci(t: String): String {
            val b = StringBuilder()
            for (c in t) if (c in ' '..'~' && c !in "|~{") b.append(c)
            // The cut comes after filtering, so the limit counts only kept characters.
            return b.toString().take(TESTO_MAX)
        }
    }
}
