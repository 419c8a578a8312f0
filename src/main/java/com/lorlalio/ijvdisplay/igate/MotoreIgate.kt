package com.lorlalio.ijvdisplay.igate

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Collega l'[Igate] alle due uscite: APRS-IS e radio. APRS-IS si riconnette
 * da solo; le righe per la radio vanno in coda e si spediscono una alla
 * volta con `!TX`, attendendo la risposta del radio.
 *
 * Ogni riga APRS ricevuta dalla radio va passata a [dallaRadio].
 */
class MotoreIgate(
    nominativo: String,
    private val scriviRadio: (ByteArray) -> Boolean,
    private val registro: (String) -> Unit,
    private val suCambio: () -> Unit,
    private val posizione: () -> Pair<Double, Double>?,
    primoNumero: Int,
    private val server: String = System.getProperty("ijvdisplay.aprsis", "rotate.aprs2.net"),
    private val porta: Int = Integer.getInteger("ijvdisplay.aprsis.porta", 14580),
    private val attesaTxMs: Long = TX_ATTESA_S * 1000,
) {

    companion object {
        const val BEACON_MS = 1_800_000L
        const val RIPROVA_MS = 30_000L
        const val TX_ATTESA_S = 15L
    }

    val igate = Igate(
        nominativo = nominativo,
        versoInternet = ::versoInternet,
        versoAria = { riga ->
            if (finto) txOk++ else codaTx.offer(riga)  // in demo conta come inviata senza coda
            suCambio()
        },
        registro = registro,
        suPosta = suCambio,
        primoNumero = primoNumero,
        doveSono = posizione,
    )

    @Volatile private var acceso = false
    @Volatile private var finto = false
    val attivo get() = acceso

    // stato leggibile dalla videata
    @Volatile var internetOk = false; private set
    @Volatile var txOk = 0; private set
    @Volatile var txFalliti = 0; private set
    @Volatile var ultimaRispostaRadio = ""; private set

    @Volatile private var sock: Socket? = null
    private val presa = Any()
    private val codaTx = LinkedBlockingQueue<String>()
    private val filoScrivi = Executors.newSingleThreadExecutor {
        Thread(it, "igate-scrivi").apply { isDaemon = true }
    }
    // risposte del radio, attese dal filo di TX dopo ogni `!TX`
    private val risposte = LinkedBlockingQueue<String>()
    private val fili = mutableListOf<Thread>()

    fun avvia() {
        // After accendiFinto, acceso is already true, so avvia starts no threads.
        if (acceso) return
        acceso = true
        registro("${Igate.VERSIONE}, ${igate.call}, passcode ${Igate.passcode(igate.call)}")
        for ((nome, ruolo) in listOf(
            "igate-internet" to ::filoInternet,
            "igate-tx" to ::filoTx,
            "igate-tempo" to ::filoTempo,
        )) {
            Thread { ruolo() }.apply { isDaemon = true; name = nome; start() }
                .also { fili += it }
        }
    }

    fun ferma() {
        if (!acceso) return
        acceso = false
        finto = false
        // Closing the socket unblocks the read in filoInternet.
        synchronized(presa) { try { sock?.close() } catch (_: Exception) {}; sock = null }
        internetOk = false
        // The interrupt wakes threads blocked in take, poll or sleep.
        fili.forEach { it.interrupt() }
        fili.clear()
        codaTx.clear()
        registro("iGate OFF")
        suCambio()
    }

    /**
     * Modalità dimostrativa: nessun filo e nessuna connessione; APRS-IS
     * risulta collegato e le righe per la radio contano come inviate.
     */
    fun accendiFinto() {
        finto = true
        acceso = true
        internetOk = true
        registro("${Igate.VERSIONE}, ${igate.call} (demo)")
    }

    /** Passate QUI ogni riga APRS che la radio decodifica. */
    fun dallaRadio(riga: String) { if (acceso) igate.dallaRadio(riga) }

    /** Passate QUI le risposte del radio (`!TX OK`…): le attende il filo di TX. */
    fun rispostaRadio(riga: String) { if (acceso) risposte.offer(riga) }

    /**
     * Invia un messaggio APRS firmato col nominativo dell'iGate, in
     * background.
     */
    fun scrivi(dest: String, testo: String) {
        // The single thread sends messages in order. Errors are logged, and suCambio runs either
        // way.
        filoScrivi.execute {
            try {
                igate.scrivi(dest, testo)
            } catch (e: Exception) {
                registro("message not sent (${e.message ?: e.javaClass.simpleName})")
            }
            suCambio()
        }
    }

    /** Scrive una riga su APRS-IS; false se non collegato o in errore. */
    private fun versoInternet(riga: String): Boolean {
        // Holding the lock keeps lines from different threads from interleaving on the socket.
        synchronized(presa) {
            if (finto) return true
            val s = sock ?: return false
            return try {
                s.getOutputStream().write((riga + "\r\n").toByteArray(Charsets.ISO_8859_1))
                s.getOutputStream().flush()
                true
            } catch (e: Exception) {
                registro("APRS-IS send failed (${e.message ?: e.javaClass.simpleName})")
                false
            }
        }
    }

    private fun filoInternet() {
        while (acceso) {
            val s = Socket()
            try {
                s.connect(InetSocketAddress(server, porta), 30_000)
                // If the server is silent for 120 s, read throws. That goes through the catch and
                // leads to a reconnect.
                s.soTimeout = 120_000

                s.getOutputStream().write((igate.login() + "\r\n").toByteArray(Charsets.US_ASCII))

                // The socket is published only after the login line is written, so versoInternet
                // never sends ahead of the login.
                synchronized(presa) { sock = s }
                internetOk = true
                registro("APRS-IS connected $server:$porta")
                igate.collegato()
                suCambio()

                val flusso = s.getInputStream()
                val riga = StringBuilder()
                val buf = ByteArray(4096)
                while (acceso) {
                    val n = flusso.read(buf)
                    // End of stream is turned into an exception so it reuses the same close, log
                    // and retry path.
                    if (n < 0) throw IOException("closed by the server")
                    for (i in 0 until n) {
                        // Each byte maps to one char. Past 1024 chars the rest of the line is
                        // dropped until the next newline, not split.
                        val c = (buf[i].toInt() and 0xff).toChar()
                        if (c == '\n') {
                            igate.daInternet(riga.toString().trimEnd('\r'))
                            riga.setLength(0)
                        } else if (riga.length < 1024) {
                            riga.append(c)
                        }
                    }
                }
            } catch (e: Exception) {
                // Errors caused by ferma closing the socket end the thread without logging.
                if (!acceso) return
                registro("APRS-IS: ${e.message ?: e.javaClass.simpleName}, retry in 30 s")
            }
            // The socket is closed and cleared before the wait, also when it failed before being
            // published, so versoInternet returns false while disconnected.
            synchronized(presa) { try { s.close() } catch (_: Exception) {}; sock = null }
            internetOk = false; suCambio()
            try { Thread.sleep(RIPROVA_MS) } catch (_: InterruptedException) { return }
        }
    }

    /**
     * Manda una riga alla radio e ne attende la risposta: "" se la radio
     * non ha accettato la scrittura, null se non risponde in tempo.
     */
    private fun mandaTx(riga: String): String? {
        // Clearing first keeps a late reply to an earlier command from being taken as the answer
        // to this one.
        risposte.clear()
        // The write is only attempted after clearing old replies; a value of "" means scriviRadio
        // refused the bytes, and null means no reply arrived within attesaTxMs.
        if (!scriviRadio((riga + "\r").toByteArray(Charsets.ISO_8859_1))) return ""
        return risposte.poll(attesaTxMs, TimeUnit.MILLISECONDS)
    }

    private fun filoTx() {
        while (acceso) {
            try {
                val riga = codaTx.take()
                // prima `!TX-<ssid>`; se il radio tace si riprova con `!TX`
                // e, se questo risponde, non si usa più lo SSID
                val comando = if (txConSsid) "!TX-$ssidTx $riga" else "!TX $riga"
                var risposta = mandaTx(comando)

                // Only a timeout leads to a retry without the SSID. A refused write ("") is not
                // retried.
                if (risposta == null && txConSsid) {
                    risposta = mandaTx("!TX $riga")
                    // The fallback is kept only if the plain `!TX` got a real reply. After that,
                    // every later line goes out without the SSID.
                    if (risposta != null && risposta != "") {
                        txConSsid = false
                        registro("RF: the radio does not know " +
                            "!TX-$ssidTx (firmware before 08/11/2026): it signs with its own QRA")
                    }
                }
                when (risposta) {
                    "" -> { txFalliti++; registro("RF: radio not connected, lost $riga") }
                    else -> {
                        ultimaRispostaRadio = risposta ?: "no answer"
                        // Only the exact reply "!TX OK" counts as sent. Any other reply, or no
                        // reply, counts as failed.
                        if (risposta == "!TX OK") txOk++ else txFalliti++
                        registro("RF: $riga -> ${risposta ?: "no answer (APRS closed, serial output off or firmware before 6.1.0?)"}")
                    }
                }
                suCambio()
            } catch (e: InterruptedException) { return }
        }
    }

    /** SSID del nominativo, usato in `!TX-<ssid>`. */
    private val ssidTx: Int = igate.call.substringAfter('-', "0").toIntOrNull() ?: 0
    @Volatile private var txConSsid = true

    private fun filoTempo() {
        val passo = 1000L
        var contatore = 0
        var ultimaPos = 0L
        while (acceso) {
            try { Thread.sleep(passo) } catch (_: InterruptedException) { return }
            igate.rispondiScadute()

            // With 1 s steps this runs about every 10 s. ultimaPos starts at 0, so the first
            // beacon goes as soon as a position exists and APRS-IS is up. A failed send is tried
            // again 10 s later.
            if (++contatore % 10 == 0) {          // ogni 10 s
                igate.pulisci()
                // beacon position packet, every 30 min
                val adesso = System.currentTimeMillis()
                posizione()?.let { (lat, lon) ->
                    if (internetOk && adesso - ultimaPos > BEACON_MS) {
                        val pacchetto = "${igate.call}>APZIJV,TCPIP*:!${Igate.posizione(lat, lon)}${Igate.SIMBOLO}IJV Display iGate"
                        if (versoInternet(pacchetto)) {
                            ultimaPos = adesso
                            registro("APRS-IS iGate position sent")
                        }
                    }
                }
                suCambio()
            }
        }
    }
}
