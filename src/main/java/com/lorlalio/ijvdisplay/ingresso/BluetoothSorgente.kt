/*
 * Connects to an already paired device over classic Bluetooth RFCOMM and streams its bytes to a
 * Ricevitore. avvia starts one daemon thread that resolves the device, connects, publishes the
 * socket in presa, reports APERTA and then loops on read. Every failure reaches the receiver as an
 * ERRORE or CHIUSA state rather than as an exception. ferma and scrivi run on other threads and
 * interact with that loop only through the volatile presa and ascolta fields. The companion checks
 * whether the adapter is on and lists the bonded devices a target can be chosen from.
 */
package com.lorlalio.ijvdisplay.ingresso

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.IOException
import java.util.UUID

/**
 * Ingresso **Bluetooth Serial (SPP)**.
 *
 * Si connette a un dispositivo già *abbinato* dall'utente nelle
 * Impostazioni di Android, usando l'UUID del servizio SPP standard
 * (`00001101-0000-1000-8000-00805F9B34FB`). Se la connessione sicura
 * fallisce, ritenta con una presa RFCOMM insicura.
 */
class BluetoothSorgente(
    ctx: Context,
    /** Indirizzo MAC del dispositivo abbinato (XX:XX:XX:XX:XX:XX). */
    val indirizzo: String,
    /** Nome dispositivo, per il banner di stato. */
    private val nomeApparecchio: String,
) : Sorgente {

    override val nome = "BT"

    private val adattatore = ctx.applicationContext
        .getSystemService(Context.BLUETOOTH_SERVICE).let {
            (it as BluetoothManager).adapter
        }

    /** Presa attuale; null se non connessa. */
    @Volatile private var presa: BluetoothSocket? = null

    /** True mentre il filo di lettura è attivo. */
    @Volatile private var ascolta = false
    private var lettore: Thread? = null

    override val aperta: Boolean get() = presa?.isConnected == true

    /**
     * Si connette e legge su un filo dedicato. Gli errori arrivano a
     * [ricevuti] come stato, senza eccezioni al chiamante.
     */
    @SuppressLint("MissingPermission")
    override fun avvia(ricevuti: Ricevitore) {
        // The ascolta flag makes a second avvia do nothing while a reader thread is running. The
        // failure paths and the end of the link reset it, so avvia can be retried afterwards.
        if (ascolta) return
        ascolta = true
        lettore = Thread {
            val dispositivo = try {
                adattatore?.getRemoteDevice(indirizzo)
            } catch (e: Exception) { null }
            if (dispositivo == null) {
                ascolta = false
                ricevuti.onStato(StatoSorgente.ERRORE,
                    "Bluetooth: $nomeApparecchio not found")
                return@Thread
            }
            val s: BluetoothSocket = try {
                // Interrompe un'eventuale ricerca in corso; SecurityException
                // ignorata.
                try { adattatore?.cancelDiscovery() } catch (e: SecurityException) {}
                // Tentativo 1: presa SPP sicura. Tentativo 2: presa insicura.
                try { dispositivo.createRfcommSocketToServiceRecord(SPP).also { collega(it) } }
                catch (e: IOException) {
                    // Only an IOException from the secure attempt leads to the insecure one. A
                    // failure of the second attempt, or any non-IO exception, reaches the outer
                    // catch and is reported as ERRORE.
                    dispositivo.createInsecureRfcommSocketToServiceRecord(SPP).also { collega(it) }
                }
            } catch (e: Exception) {
                ascolta = false
                ricevuti.onStato(StatoSorgente.ERRORE,
                    "Bluetooth: $nomeApparecchio does not connect")
                return@Thread
            }
            // presa is set only after connect succeeds, so aperta and scrivi see null for the
            // whole connection attempt.
            presa = s
            ricevuti.onStato(StatoSorgente.APERTA, "Bluetooth: $nomeApparecchio")
            // Inoltra i byte finché la presa resta aperta e non si ferma.
            val buf = ByteArray(1024)
            try {
                val `in` = s.inputStream
                while (ascolta) {
                    val n = `in`.read(buf)
                    if (n < 0) break
                    // The next read reuses buf, so onByte must consume or copy the first n bytes
                    // before it returns.
                    if (n > 0) ricevuti.onByte(buf, n)
                }
            } catch (e: IOException) {
                // presa caduta
            }
            // The flag is read before closing. After ferma it is false, so a requested stop sends
            // no CHIUSA, while a dropped link or the end of the stream does send one.
            val ancoraInAscolto = ascolta
            ascolta = false
            chiudiPresa()
            if (ancoraInAscolto) ricevuti.onStato(StatoSorgente.CHIUSA, "Bluetooth disconnected")
        }.apply { isDaemon = true; name = "bluetooth"; start() }
    }

    override fun ferma() {
        ascolta = false
        chiudiPresa()
        // Niente join: il lettore, bloccato su read(), termina quando la
        // presa si chiude.
    }

    /** Connette [s]; se non riesce la chiude prima di passare l'errore. */
    @SuppressLint("MissingPermission")
    private fun collega(s: BluetoothSocket) {
        try { s.connect() } catch (e: Exception) { try { s.close() } catch (_: IOException) {}; throw e }
    }

    private fun chiudiPresa() {
        try { presa?.close() } catch (e: IOException) {}
        presa = null
    }

    override fun scrivi(dati: ByteArray): Boolean {
        // Returns false when there is no socket, that is before the connection or after a close.
        // Write or flush errors also become false.
        val s = presa ?: return false
        return try {
            s.outputStream.write(dati)
            s.outputStream.flush()
            true
        } catch (e: IOException) { false }
    }

    companion object {
        /** UUID del profilo seriale Bluetooth (SPP). */
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        fun acceso(ctx: Context): Boolean =
            ((ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
                .adapter?.isEnabled) == true

        /**
         * Coppie (nome, indirizzo) dei dispositivi Bluetooth già abbinati,
         * ordinate per nome. Lista vuota se il Bluetooth è spento o mancano
         * i permessi.
         */
        @SuppressLint("MissingPermission")
        fun abbinati(ctx: Context): List<Pair<String, String>> {
            return try {
                val a = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
                // Devices without a name are listed under their address, and names are lowercased
                // for sorting so that order ignores case.
                if (a == null || !a.isEnabled) emptyList()
                else a.bondedDevices
                    .map { (it.name ?: it.address) to it.address }
                    .sortedBy { it.first.lowercase() }
            } catch (e: SecurityException) {
                emptyList()
            }
        }
    }
}
