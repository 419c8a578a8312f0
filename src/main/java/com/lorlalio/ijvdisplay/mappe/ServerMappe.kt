package com.lorlalio.ijvdisplay.mappe

import com.lorlalio.ijvdisplay.R
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Il protocollo del server IJV: accesso con le credenziali dell'account,
 * poi il peso della zona e, se serve, il download.
 */
class ServerMappe(
    private val versione: String,
    private val credenziali: () -> Pair<String, String>?,
    private val livello: (String) -> Unit,
) {
    /**
     * testo is a string resource id ready to show; codice is the HTTP status, or 0 when no
     * response was read.
     */
    open class Errore(val testo: Int, val codice: Int = 0) : Exception()
    /**
     * sbagliata is false when no credentials were stored and true when the server refused them
     * with 401.
     */
    class PasswordDaChiedere(val sbagliata: Boolean) : Errore(R.string.mappe_password_sbagliata, 401)

    private var token: String = ""
    private var tokenMs = 0L

    /** Una chiamata al server. Quando salta la rete niente eccezioni strane
     *  fuori: tutto in Errore, con un testo già pronto da leggere. */
    private fun chiama(percorso: String, corpo: JSONObject, accetta: String,
                       conToken: String?): Risposta {
        val collegamento: HttpURLConnection = try {
            (URL("$BASE$percorso").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15000
                readTimeout = 90000
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", accetta)
                setRequestProperty("User-Agent", "IJVDisplay/$versione (Android)")
                if (conToken != null) setRequestProperty("Authorization", "Bearer $conToken")
            }
        } catch (e: Exception) {
            // Any failure before the request is sent is reported as a network error.
            throw Errore(R.string.acc_rete)
        }
        return try {
            collegamento.outputStream.use { it.write(corpo.toString().toByteArray()) }
            val codice = collegamento.responseCode
            // Con un errore il corpo arriva dall'errorStream, che può mancare.
            val flusso = if (codice in 200..299) collegamento.inputStream else collegamento.errorStream
            // A missing error stream yields an empty body, so callers always get a ByteArray.
            val testo = flusso?.use { it.readBytes() } ?: ByteArray(0)
            Risposta(codice, testo, collegamento.contentType ?: "")
        } catch (e: Exception) {
            throw Errore(R.string.acc_rete)
        } finally {
            collegamento.disconnect()
        }
    }

    /** Accede con le credenziali e si ricorda il token. */
    private fun accedi(): String {
        // Without stored credentials the login is not attempted.
        val c = credenziali() ?: throw PasswordDaChiedere(false)
        val r = chiama(LOGIN,
            JSONObject().put("email", c.first).put("password", c.second),
            "application/json", null)
        when (r.codice) {
            in 200..299 -> Unit
            401 -> throw PasswordDaChiedere(true)
            429 -> throw Errore(R.string.acc_troppi, 429)
            403 -> throw Errore(R.string.acc_bloccato, 403)
            else -> throw Errore(R.string.mappe_server_giu, r.codice)
        }
        val j = JSONObject(String(r.corpo))
        val tk = j.optString("access_token").ifEmpty {
            throw Errore(R.string.mappe_server_giu, r.codice)
        }
        // Il livello della licenza, se il server lo manda.
        j.optString("license_tier").ifEmpty { null }?.let(livello)
        token = tk
        tokenMs = System.currentTimeMillis()
        return tk
    }

    /**
     * Clearing the token forces a fresh login on the next map request.
     */
    fun azzera() { token = ""; tokenMs = 0L }

    /** La zona chiesta al server, o l'errore già tradotto. 409 vale sia per
     *  la zona vuota sia per quella troppo grande. */
    private fun mappa(zona: ZonaMappa, pesoSolo: Boolean): Risposta {
        val corpo = JSONObject()
            .put("south", zona.sud).put("west", zona.ovest)
            .put("north", zona.nord).put("east", zona.est)
            .put("weight_only", pesoSolo)
        val accetta = if (pesoSolo) "application/json" else "application/octet-stream"
        // The token is renewed after 10 idle minutes (600000 ms). tokenMs is refreshed after every
        // call that was not rejected with 401.
        val serveToken = token.isEmpty() ||
            System.currentTimeMillis() - tokenMs > TOKEN_MS
        var r = chiama(MAPPA, corpo, accetta,
            if (serveToken) accedi() else token)
        // The retry happens once only. A second 401 falls to the generic server error below.
        if (r.codice == 401) {
            // Token rifiutato: ne prendo uno nuovo e riprovo una volta.
            r = chiama(MAPPA, corpo, accetta, accedi())
        } else tokenMs = System.currentTimeMillis()
        when (r.codice) {
            in 200..299 -> return r
            403 -> throw Errore(R.string.mappe_no_pro, 403)
            409 -> throw Errore(R.string.mappe_vuota_o_troppo, 409)
            422 -> throw Errore(R.string.mappe_zona_non_valida, 422)
            429 -> throw Errore(R.string.mappe_troppe, 429)
            else -> throw Errore(R.string.mappe_server_giu, r.codice)
        }
    }

    /** Quanto pesa la zona, senza scaricarla: i byte, too_big ed empty. */
    fun peso(zona: ZonaMappa): PesoMappa {
        val j = try {
            JSONObject(String(mappa(zona, true).corpo))
        } catch (e: Errore) {
            throw e
        } catch (e: Exception) {
            throw Errore(R.string.mappe_server_giu)
        }
        // Missing fields read as 0 and false.
        return PesoMappa(j.optInt("bytes"), j.optBoolean("too_big"), j.optBoolean("empty"))
    }

    /** La mappa grezza, o un Errore che dice perché no. */
    fun scarica(zona: ZonaMappa): ByteArray {
        val r = mappa(zona, false)
        // A 2xx response with any other content type, such as a JSON message, is treated as a
        // server error.
        if (!r.tipo.startsWith("application/octet-stream"))
            throw Errore(R.string.mappe_server_giu, r.codice)
        return r.corpo
    }

    /**
     * tipo is empty when the server sends no Content-Type.
     */
    private class Risposta(val codice: Int, val corpo: ByteArray, val tipo: String)

    companion object {
        private val BASE get() = System.getProperty("ijvdisplay.mappe", "https://www.ijvradio.com")
        private const val LOGIN = "/api/auth/login"
        private const val MAPPA = "/api/firmware/v6/map"
        private const val TOKEN_MS = 10 * 60 * 1000L
    }
}
