package com.lorlalio.ijvdisplay.igate

import java.util.Locale
import kotlin.random.Random

/**
 * iGate senza dipendenze Android: gira i pacchetti tra la radio e APRS-IS,
 * gestisce la posta e tiene il filtro g/ sulle stazioni sentite.
 *
 * L'app ci passa le righe e le funzioni di I/O. Le funzioni pubbliche che
 * toccano lo stato sono sincronizzate.
 */
class Igate(
    nominativo: String,
    /** Manda una riga ad APRS-IS. True se e partita. */
    private val versoInternet: (String) -> Boolean,
    /** Manda una riga TNC-2 alla radio. */
    private val versoAria: (String) -> Unit,
    private val registro: (String) -> Unit,
    private val orologio: () -> Long = { System.currentTimeMillis() },
    private val suPosta: () -> Unit = {},
    primoNumero: Int = 1,
    /**
     * Posizione da dare in risposta a ?APRS?. Null = nessuna posizione,
     * nessuna risposta a ?APRS?.
     */
    private val doveSono: () -> Pair<Double, Double>? = { null },
    /** Scelta casuale dei millisecondi prima di ogni risposta (anti-collisione). */
    private val caso: (Int) -> Int = { Random.nextInt(it) },
) {
    val call: String = nominativo.uppercase()

    /** Login verificato dal server APRS-IS. */
    @Volatile var verificato = false
        private set

    /** Pacchetti girati verso aria/internet. */
    @Volatile var versoAriaN = 0
        private set

    @Volatile var versoInternetN = 0
        private set

    private val sentite = HashMap<String, Long>()      // call -> ultima volta udita
    private val doppioniIs = HashMap<String, Long>()   // sorgente+messaggio -> quando
    private val doppioniRf = HashMap<String, Long>()
    private var filtro = ""
    val posta = Posta(orologio, primoNumero)

    /**
     * Messaggi da internet per una base call senza SSID girati in aria al suo
     * -7 udito: mittente + \u0000 + base call -> quando e stato riscritto.
     * Serve a far uscire l'ack del -7 col nome che il mittente aveva scritto.
     */
    private val riscritti = HashMap<String, Long>()

    /** Query del RF a cui rispondere e quando (anti-collisione 2..8 s). La chiave
     *  e il tipo ("IGATE"/"APRS"): una risposta per tipo basta a coprire tutti. */
    private val risposteInAttesa = HashMap<String, Long>()

    /** Quando e stata data l'ultima risposta a quel tipo di query (tetto del canale RF). */
    private val ultimaRisposta = HashMap<String, Long>()

    /** Le stazioni "vicine": entro mezz'ora dall'ultima parola. */
    @Synchronized fun vicine(): List<String> {
        val adesso = orologio()
        return sentite.filterValues { adesso - it < SENTITA_MS }.keys.sorted()
    }

    /** Riga di login per APRS-IS. */
    fun login(): String =
        "user $call pass ${passcode(call)} vers $VERSIONE filter g/$call"

    /**
     * Il filtro g/: me stesso, le stazioni sentite e, per quelle col -7, anche
     * la base call se destinatarioConSsid le darebbe proprio quel -7.
     */
    @Synchronized fun filtroAttuale(): String {
        val sentite = vicine().filter { it != call }
        val perSSID = sentite.filter { it.endsWith("-7") }.map { it.dropLast(2) }
            .filter { base -> destinatarioConSsid(base) == "$base$SSID_RADIO" }
        // Own call comes first, then the others without repeats and in order, e.g.
        // "g/ME/AB1CD/AB1CD-7".
        return "g/" + (listOf(call) + (sentite + perSSID).distinct().sorted()).joinToString("/")
    }

    /** Collegamento ad APRS-IS appena aperto: il filtro va rimandato. */
    @Synchronized fun collegato() { filtro = ""; verificato = false; aggiornaFiltro() }

    @Synchronized private fun aggiornaFiltro() {
        val f = filtroAttuale()
        // filtro changes only when the line is sent, so a failed send is retried on the next call.
        if (f != filtro && versoInternet("#filter $f")) {
            filtro = f
            registro("APRS-IS filter $f")
        }
    }

    /** Una riga udita dalla radio. */
    @Synchronized fun dallaRadio(riga: String) {
        if (riga.isEmpty() || riga.startsWith("!TX") || riga.startsWith("#")) return
        // Lines that do not parse as TNC-2 are dropped silently.
        val p = tnc2(riga) ?: return
        // Mittente incompleto o me stesso: niente da fare.
        if (p.src.endsWith("?") || p.src == call) return
        sentite[p.src] = orologio()
        aggiornaFiltro()
        // Messaggio a me: in posta, non si gira.
        if (destinatario(p.info) == call) { recapita(p.src, p.info, Posta.Strada.ARIA); return }
        // Query dal canale RF: va in coda con il suo ritardo casuale, non si gira.
        val q = domanda(p.info)
        if (q != null) { chiesto(q, p.src); return }
        // Non si gira su APRS-IS: percorso con NOGATE/RFONLY/TCPIP/TCPXX
        // o con un Q-construct gia scritto.
        if (p.path.any { hop -> NOGATE.any { hop.contains(it) } }) return
        // A hop starting with Q means a Q-construct is already in the path.
        if (p.path.any { it.startsWith("Q") }) return
        // Destinazione TCP*: viene gia da internet.
        if (p.dst.startsWith("TCP")) return
        // Info starting with '?' or '}' is not gated, and neither are placeholder or path-alias
        // senders.
        if (p.info.isEmpty() || "?}".contains(p.info[0]) ||
            base(p.src) in listOf("NOCALL", "N0CALL") ||
            p.src.startsWith("WIDE") || p.src.startsWith("TRACE") || p.src.startsWith("TCP")
        ) return
        // stesso pacchetto, ultimi 30 s: non lo girare due volte.
        val id = "${p.src}\u0000${p.info}"
        val adesso = orologio()
        // A missing key counts as 0, so a packet seen for the first time passes.
        if (adesso - (doppioniIs[id] ?: 0L) < DOPPIONE_MS) return
        doppioniIs[id] = adesso
        // Ack di un destinatario riscritto col -7: esce col nome senza SSID.
        val ackVerso = ackDaRiscritto(p)
        val sorgente = ackVerso ?: p.src
        // qAR plus own call is appended to the path to mark the packet as gated from RF.
        val percorso = (listOf(p.dst) + p.path + listOf("qAR", call)).joinToString(",")
        if (versoInternet("$sorgente>$percorso:${p.info}")) {
            versoInternetN++
            registro("RF > APRS-IS $riga" + if (ackVerso != null) " (ack as $ackVerso)" else "")
        }
    }

    /**
     * Se chi trasmette e il -7 di una base call a cui da poco e stato
     * riscritto un messaggio di quel destinatario, ritorna la base call.
     */
    private fun ackDaRiscritto(p: Tnc2): String? {
        if (!p.src.endsWith(SSID_RADIO)) return null
        val dest = destinatario(p.info) ?: return null
        val base = p.src.dropLast(SSID_RADIO.length)
        // The entry only exists if a message from dest to this base call was rewritten to -7.
        val quando = riscritti["$dest\u0000$base"] ?: return null
        return if (orologio() - quando < SENTITA_MS) base else null
    }

    /** Una riga arrivata da APRS-IS. */
    @Synchronized fun daInternet(riga: String) {
        if (riga.startsWith("#")) {
            if ("verified" in riga) {
                verificato = " verified" in riga && "unverified" !in riga
                registro("APRS-IS $riga")
            }
            return
        }
        val p = tnc2(riga) ?: return
        val dest = destinatario(p.info) ?: return
        if (dest == call) { recapita(p.src, p.info, Posta.Strada.INTERNET); return }
        val adesso = orologio()
        // Destinatario senza SSID mai udito, ma udito col -7: il campo
        // destinatario si riscrive col -7.
        var info = p.info
        var destinazione = dest
        // The rewrite is only tried for an addressee without SSID that was never heard itself.
        if (sentite[dest] == null && !dest.contains('-')) {
            val conSsid = destinatarioConSsid(dest)
            if (conSsid == "$dest$SSID_RADIO" && sentite[conSsid] != null) {
                destinazione = conSsid
                // Campo destinatario di 9 caratteri, riempito di spazi.
                info = ":" + conSsid.padEnd(9, ' ') + info.substring(10)
                // The key is sender plus the base call as written, which ackDaRiscritto looks up
                // when the -7 answers.
                riscritti["${p.src}\u0000$dest"] = adesso
            }
        }
        // Solo verso chi e stato udito nell'ultima mezz'ora.
        if ((sentite[destinazione] ?: return) + SENTITA_MS <= adesso) return
        if (p.path.any { "NOGATE" in it || "RFONLY" in it }) return
        // Mittente udito anche via radio: non serve girarlo.
        val mittente = sentite[p.src]
        if (mittente != null && adesso - mittente < SENTITA_MS) return
        val id = "${p.src}\u0000$info"
        if (adesso - (doppioniRf[id] ?: 0L) < DOPPIONE_MS) return
        doppioniRf[id] = adesso
        // Sent as a third-party packet: '}' prefix, TCPIP and own call marked as used.
        val linea = "}${p.src}>${p.dst},TCPIP,$call*:$info"
        if (linea.length > TX_MAX) { registro("APRS-IS > RF too long, not sent: $linea"); return }
        // info is reassigned only when the addressee was rewritten, so the reference check tells
        // whether the -7 was added.
        registro("APRS-IS > RF $riga" + if (info !== p.info) " (to $destinazione)" else "")
        versoAriaN++
        versoAria(linea)
    }

    /** Un pacchetto TNC-2 smontato. */
    data class Tnc2(val src: String, val dst: String, val path: List<String>, val info: String)

    private fun chiesto(tipo: String, chi: String) {
        val adesso = orologio()
        /**
         * Further queries of a type already queued add nothing, since one answer covers all of
         * them.
         */
        if (tipo in risposteInAttesa) return               // gia in coda
        val ultima = ultimaRisposta[tipo]
        /**
         * At most one answer per type every 60 s, whoever asks.
         */
        if (ultima != null && adesso - ultima < RISPOSTA_PAUSA_MS) return
        if (tipo == D_APRS && doveSono() == null) {
            registro("RF query ?$tipo? from $chi: no iGate position set, no answer")
            return
        }
        /**
         * 2000 ms plus a random 0..5999 ms puts the answer 2 to 8 seconds after the query.
         */
        risposteInAttesa[tipo] = adesso + RISPOSTA_MIN_MS + caso(RISPOSTA_CASO_MS)
        registro("RF query ?$tipo? from $chi")
    }

    /** Manda le risposte alle query il cui ritardo e scaduto. */
    @Synchronized fun rispondiScadute() {
        val adesso = orologio()
        // The due keys are copied to a list first, because entries are removed from the map inside
        // the loop.
        risposteInAttesa.filterValues { it <= adesso }.keys.toList().forEach { tipo ->
            risposteInAttesa.remove(tipo)
            val riga = when (tipo) {
                D_IGATE -> "<IGATE,MSG_CNT=$versoAriaN,LOC_CNT=${vicine().size}"
                else -> doveSono()?.let { (lat, lon) -> "!${posizione(lat, lon)}${SIMBOLO}IJV Display iGate" }
            } ?: return@forEach
            ultimaRisposta[tipo] = adesso
            registro("RF answer to ?$tipo?: $riga")
            versoAria(riga)
        }
    }

    private fun recapita(da: String, info: String, strada: Posta.Strada) {
        val (m, nuovo) = posta.arrivo(da, info, strada)
        // The first 11 characters are the ":CALL     :" header, so the log shows only the text.
        if (nuovo) registro("MSG $da ${info.substring(minOf(11, info.length))}")
        manda(m)
        if (nuovo) suPosta()
    }

    private fun manda(uscite: List<Posta.Uscita>) {
        for (u in uscite) when (u.strada) {
            Posta.Strada.ARIA -> versoAria(u.campo)
            Posta.Strada.INTERNET -> {
                val linea = "$call>APZIJV,TCPIP*:${u.campo}"
                if (!versoInternet(linea)) registro("APRS-IS not connected, not sent: ${u.campo}")
            }
        }
    }

    /** Un nuovo messaggio scritto dall'utente: in aria se il destinatario e vicino. */
    @Synchronized fun scrivi(dest: String, testo: String): Posta.Voce {
        val d = dest.trim().uppercase()
        // Addressees heard in the last half hour go by radio, all others through APRS-IS.
        val strada = if (d in vicine()) Posta.Strada.ARIA else Posta.Strada.INTERNET
        val v = posta.scrivi(d, testo, strada)
        ripeti()
        return v
    }

    @Synchronized private fun ripeti() {
        val (m, cambiata) = posta.daMandare()
        manda(m)
        if (cambiata) suPosta()
    }

    /** Pulizia periodica: via doppioni e stazioni scaduti, poi filtro e posta. */
    @Synchronized fun pulisci() {
        val adesso = orologio()
        // Same 30 s window as DOPPIONE_MS; older entries no longer block anything.
        doppioniIs.entries.removeAll { adesso - it.value > DOPPIONE_MS }
        doppioniRf.entries.removeAll { adesso - it.value > DOPPIONE_MS }
        // Stations silent for more than 30 minutes leave the filter on the next aggiornaFiltro.
        sentite.entries.removeAll { adesso - it.value > SENTITA_MS }
        riscritti.entries.removeAll { adesso - it.value > SENTITA_MS }
        aggiornaFiltro()
        ripeti()
    }

    companion object {
        const val VERSIONE = "IJV-Display-iGate 1.0"

        // Hop del percorso che impediscono di girare su APRS-IS.
        private val NOGATE = listOf("TCPIP", "TCPXX", "NOGATE", "RFONLY")

        const val SENTITA_MS = 30 * 60 * 1000L
        const val DOPPIONE_MS = 30_000L

        const val SIMBOLO = '#'
        /** Lunghezza massima di una riga verso la radio. */
        const val TX_MAX = 128

        const val SSID_RADIO = "-7"
        const val SSID_IGATE = "-10"
        const val RISPOSTA_MIN_MS = 2_000L
        const val RISPOSTA_CASO_MS = 6_000
        const val RISPOSTA_PAUSA_MS = 60_000L
        const val D_IGATE = "IGATE"
        const val D_APRS = "APRS"

        /** Tipo di query ?IGATE? / ?APRS? nell'info, o null. */
        fun domanda(info: String): String? = when {
            info.uppercase().startsWith("?IGATE?") -> D_IGATE
            info.uppercase().startsWith("?APRS?") -> D_APRS
            else -> null
        }

        /** Passcode APRS-IS del nominativo (senza SSID). */
        fun passcode(call: String): Int {
            var h = 0x73E2
            val dati = call.substringBefore('-').uppercase()
            var i = 0
            while (i < dati.length) {
                // Characters at even positions go into the high byte and the following
                // odd-position character into the low byte; the SSID is cut off first, so all
                // SSIDs of a call share one passcode.
                h = h xor (dati[i].code shl 8)
                if (i + 1 < dati.length) h = h xor dati[i + 1].code
                i += 2
            }
            // The mask keeps the result within 0..32767, so it is never negative.
            return h and 0x7FFF
        }

        /** Nominativo valido: 3-6 lettere o cifre, almeno una cifra, SSID 0..15. */
        fun nominativoValido(call: String) =
            call.uppercase().matches(Regex("^[A-Z0-9]{3,6}(-([0-9]|1[0-5]))?$"))
                && call.substringBefore('-').any { it.isDigit() }

        /** Toglie un SSID -0; null se non c'e. */
        private fun senzaZero(c: String): String? =
            if (c.endsWith("-0") && c.length > 2) c.dropLast(2) else null

        /** Nominativo dell'iGate: senza SSID prende -10, un -0 si toglie. */
        fun conSsidIgate(call: String) =
            call.trim().uppercase().let { c -> senzaZero(c)
                ?: c.takeIf { it.isNotEmpty() && '-' !in it && nominativoValido("$c$SSID_IGATE") }?.let { "$it$SSID_IGATE" }
                ?: c }

        /**
         * Il destinatario di un messaggio con l'SSID da usare: un -0 si toglie,
         * un nominativo valido senza SSID (e non BLN) prende il -7.
         */
        fun destinatarioConSsid(dest: String): String {
            val c = dest.trim().uppercase()
            return when {
                // A -0 SSID is dropped rather than replaced.
                senzaZero(c) != null -> senzaZero(c)!!
                '-' !in c && !c.startsWith("BLN") && nominativoValido(c) &&
                    nominativoValido("$c$SSID_RADIO") -> "$c$SSID_RADIO"
                else -> c
            }
        }

        /** True se destinatarioConSsid ha aggiunto lo SSID. */
        fun ssidAggiunto(scritto: String, usato: String): Boolean =
            '-' !in scritto.trim() && usato != scritto.trim().uppercase()

        /** Spezza "FROM>PATH:INFO"; null se non e TNC-2. */
        fun tnc2(riga: String): Tnc2? {
            val t = riga.indexOf(':'); val s = riga.indexOf('>')
            // A '>' after the first ':' belongs to the info, so the line has no header.
            if (t < 0 || s < 0 || s > t) return null
            val src = riga.substring(0, s).trim().uppercase()
            val percorso = riga.substring(s + 1, t).split(',')
            // split always returns at least one element, so percorso[0] exists; an empty one means
            // no destination.
            if (src.isEmpty() || percorso[0].isEmpty()) return null
            return Tnc2(src, percorso[0].uppercase(),
                percorso.drop(1).map { it.uppercase() }, riga.substring(t + 1))
        }

        /**
         * The trailing '*' of a used hop is removed too, e.g. "AB1CD-7*" gives "AB1CD".
         */
        fun base(call: String) = call.substringBefore('-').trimEnd('*')

        /** ":CALL     :testo" -> "CALL". */
        fun destinatario(info: String): String? =
            if (info.length >= 11 && info[0] == ':' && info[10] == ':')
                /**
                 * Characters 1..9 are the addressee field, trimmed of padding.
                 */
                info.substring(1, 10).trim().uppercase() else null

        private fun posizioneGm(deg: Double, interi: Int, lato: Char, opposto: Char): String {
            val a = Math.abs(deg)
            val g = a.toInt()
            // Locale.US: sempre il punto decimale.
            return "%0${interi}d%05.2f%c".format(Locale.US, g, (a - g) * 60, if (deg >= 0) lato else opposto)
        }
        /** Lat e lon in gradi e minuti APRS, con la tabella del simbolo 'I' in mezzo. */
        fun posizione(lat: Double, lon: Double) =
            posizioneGm(lat, 2, 'N', 'S') + "I" + posizioneGm(lon, 3, 'E', 'W')
    }
}
