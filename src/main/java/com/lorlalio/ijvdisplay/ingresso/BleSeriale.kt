/*
 * A serial link over Bluetooth Low Energy GATT. apri connects, discovers the services and picks a
 * serial service: the Nordic UART service when the device has one, otherwise the first service
 * holding both a notifying characteristic (input) and a writable one (output). It then enables
 * notifications, asks for a 247-byte MTU and only after that reports the link open. Notified
 * values go to suDati; a dropped or failed link goes to suStato with a short reason, while an
 * explicit chiudi reports nothing. scrivi blocks, sending MTU-sized chunks one at a time and
 * waiting for each write to be confirmed. GATT callbacks arrive on binder threads and are matched
 * to the current connection, so events of a closed one are ignored. The companion runs a timed
 * BLE scan.
 */
package com.lorlalio.ijvdisplay.ingresso

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Collegamento seriale su **Bluetooth Low Energy**.
 *
 * I byte notificati dal dispositivo arrivano a [suDati]; [suStato] riceve
 * (true, "") quando il collegamento è pronto e (false, motivo) quando cade
 * o non si apre. Dopo [chiudi] non arriva nessun avviso.
 */
@SuppressLint("MissingPermission")
class BleSeriale(
    ctx: Context,
    /** Indirizzo MAC del dispositivo (XX:XX:XX:XX:XX:XX). */
    private val indirizzo: String,
    private val suDati: (ByteArray) -> Unit,
    private val suStato: (Boolean, String) -> Unit,
) {

    private val contesto = ctx.applicationContext

    /** Vero dal momento in cui il collegamento è pronto fino alla chiusura o alla caduta. */
    @Volatile var aperto = false
        private set

    /** Connessione attuale; null se chiusa. Cambia solo sotto il lock dell'oggetto. */
    private var gatt: BluetoothGatt? = null

    @Volatile private var ingresso: BluetoothGattCharacteristic? = null
    @Volatile private var uscita: BluetoothGattCharacteristic? = null
    @Volatile private var mtu = MTU_MINIMA

    /** Esiti di onCharacteristicWrite per la scrittura in attesa. */
    private val esiti = LinkedBlockingQueue<Int>()
    private val bloccoScrittura = Any()

    /**
     * Avvia la connessione; l'esito arriva a [suStato]. Non fa nulla se una
     * connessione è già aperta o in corso.
     */
    fun apri() {
        val errore = synchronized(this) {
            if (gatt != null) return
            try {
                val adattatore = (contesto.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
                if (adattatore == null || !adattatore.isEnabled) {
                    "Bluetooth off"
                } else {
                    val dispositivo = adattatore.getRemoteDevice(indirizzo)
                    mtu = MTU_MINIMA
                    // The lock is held until gatt is set, so callbacks checking attuale wait for it.
                    gatt = dispositivo.connectGatt(contesto, false, richiami, BluetoothDevice.TRANSPORT_LE)
                    if (gatt == null) "Connection failed" else null
                }
            } catch (e: SecurityException) {
                "Bluetooth permission missing"
            } catch (e: IllegalArgumentException) {
                "Invalid address"
            }
        } ?: return
        suStato(false, errore)
    }

    /** Chiude la connessione senza avvisi; una scrittura in attesa fallisce. */
    fun chiudi() {
        val g = synchronized(this) {
            val g = gatt ?: return
            gatt = null
            aperto = false
            g
        }
        esiti.offer(ESITO_CADUTA)
        try { g.disconnect() } catch (_: Exception) {}
        try { g.close() } catch (_: Exception) {}
    }

    /**
     * Scrive [dati] a blocchi di MTU-3 byte, aspettando la conferma di ogni
     * blocco. Falso se il collegamento non è aperto, se un blocco non parte o
     * se la conferma manca o è un errore. Da non chiamare sul main thread.
     */
    fun scrivi(dati: ByteArray): Boolean {
        synchronized(bloccoScrittura) {
            return scriviBlocchi(dati)
        }
    }

    private fun scriviBlocchi(dati: ByteArray): Boolean {
        var inizio = 0
        while (inizio < dati.size) {
            val g = synchronized(this) { gatt }
            val c = uscita
            if (!aperto || g == null || c == null) return false
            val fine = minOf(dati.size, inizio + (mtu - 3).coerceAtLeast(MTU_MINIMA - 3))
            val blocco = dati.copyOfRange(inizio, fine)
            esiti.clear()
            if (!avviaScrittura(g, c, blocco)) return false
            val esito = try {
                esiti.poll(ATTESA_SCRITTURA_MS, TimeUnit.MILLISECONDS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                null
            }
            if (esito != BluetoothGatt.GATT_SUCCESS) return false
            inizio = fine
        }
        return true
    }

    @Suppress("DEPRECATION")
    private fun avviaScrittura(g: BluetoothGatt, c: BluetoothGattCharacteristic, blocco: ByteArray): Boolean {
        // A write with response is used when offered, so each chunk is acknowledged by the device.
        val tipo = if (c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0) {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        }
        return try {
            if (Build.VERSION.SDK_INT >= 33) {
                g.writeCharacteristic(c, blocco, tipo) == BluetoothStatusCodes.SUCCESS
            } else {
                c.writeType = tipo
                c.setValue(blocco)
                g.writeCharacteristic(c)
            }
        } catch (e: SecurityException) {
            false
        }
    }

    /** Vero se [g] è la connessione attuale. */
    private fun attuale(g: BluetoothGatt) = synchronized(this) { gatt === g }

    /** Chiude [g] e, se era quella attuale, avvisa con [motivo]. */
    private fun termina(g: BluetoothGatt, motivo: String) {
        val eraAttuale = synchronized(this) {
            if (gatt !== g) {
                false
            } else {
                gatt = null
                aperto = false
                true
            }
        }
        try { g.close() } catch (_: Exception) {}
        if (!eraAttuale) return
        esiti.offer(ESITO_CADUTA)
        suStato(false, motivo)
    }

    private fun pronto(g: BluetoothGatt) {
        val avvisa = synchronized(this) {
            if (gatt !== g || aperto) {
                false
            } else {
                aperto = true
                true
            }
        }
        if (avvisa) suStato(true, "")
    }

    private val richiami = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, nuovo: Int) {
            if (!attuale(g)) return
            if (nuovo == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!prova { g.discoverServices() }) termina(g, "Service discovery failed")
            } else if (nuovo == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                termina(g, if (aperto) "Link lost" else "Connection failed")
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (!attuale(g)) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                termina(g, "Service discovery failed")
                return
            }
            val scelta = scegli(g.services.orEmpty())
            if (scelta == null) {
                termina(g, "No serial service")
                return
            }
            ingresso = scelta.first
            uscita = scelta.second
            if (!attivaNotifiche(g, scelta.first)) termina(g, "Notifications not enabled")
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (!attuale(g) || d.uuid != CCCD) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                termina(g, "Notifications not enabled")
                return
            }
            // If the MTU request cannot start, the link opens with the default MTU.
            if (!prova { g.requestMtu(MTU_RICHIESTA) }) pronto(g)
        }

        override fun onMtuChanged(g: BluetoothGatt, nuova: Int, status: Int) {
            if (!attuale(g)) return
            if (status == BluetoothGatt.GATT_SUCCESS && nuova >= MTU_MINIMA) mtu = nuova
            pronto(g)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            if (attuale(g) && c.uuid == uscita?.uuid) esiti.offer(status)
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, valore: ByteArray) {
            ricevuti(g, c, valore)
        }

        /** Before API 33 the value is read from the characteristic. */
        @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            ricevuti(g, c, c.value ?: return)
        }
    }

    private fun ricevuti(g: BluetoothGatt, c: BluetoothGattCharacteristic, valore: ByteArray) {
        if (!attuale(g) || c.uuid != ingresso?.uuid || valore.isEmpty()) return
        // A copy, since the stack may reuse the array it passed.
        suDati(valore.copyOf())
    }

    /** Esegue [azione] sulla GATT; falso se non parte o mancano i permessi. */
    private inline fun prova(azione: () -> Boolean): Boolean =
        try { azione() } catch (e: SecurityException) { false }

    /** Attiva le notifiche (o le indicazioni) di [c] e scrive il descrittore 0x2902. */
    @Suppress("DEPRECATION")
    private fun attivaNotifiche(g: BluetoothGatt, c: BluetoothGattCharacteristic): Boolean = prova {
        if (!g.setCharacteristicNotification(c, true)) return@prova false
        val d = c.getDescriptor(CCCD)
        if (d == null) {
            // Without the descriptor nothing is written, and the MTU request follows directly.
            if (!g.requestMtu(MTU_RICHIESTA)) pronto(g)
            return@prova true
        }
        val valore = if (c.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        } else {
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        }
        if (Build.VERSION.SDK_INT >= 33) {
            g.writeDescriptor(d, valore) == BluetoothStatusCodes.SUCCESS
        } else {
            d.setValue(valore)
            g.writeDescriptor(d)
        }
    }

    companion object {
        /** Servizio Nordic UART. */
        val NUS: UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")

        /** Descrittore Client Characteristic Configuration. */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        private const val MTU_MINIMA = 23
        private const val MTU_RICHIESTA = 247
        private const val ATTESA_SCRITTURA_MS = 2000L
        private const val ESITO_CADUTA = Int.MIN_VALUE

        /** Servizi generici (Generic Access, Generic Attribute), mai seriali. */
        private val GENERICI = setOf(
            UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("00001801-0000-1000-8000-00805f9b34fb"),
        )

        /**
         * Coppia (ingresso, uscita): la prima caratteristica che notifica e la
         * prima scrivibile dello stesso servizio, cercando prima nel servizio
         * Nordic UART. Caratteristiche con sole indicazioni valgono come ripiego.
         */
        private fun scegli(
            servizi: List<BluetoothGattService>,
        ): Pair<BluetoothGattCharacteristic, BluetoothGattCharacteristic>? {
            val ordinati = servizi.filter { it.uuid == NUS } +
                servizi.filter { it.uuid != NUS && it.uuid !in GENERICI }
            for (s in ordinati) {
                val car = s.characteristics.orEmpty()
                val dentro = car.firstOrNull { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 }
                    ?: car.firstOrNull { it.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0 }
                val fuori = car.firstOrNull {
                    it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                }
                if (dentro != null && fuori != null) return dentro to fuori
            }
            return null
        }

        /**
         * Cerca dispositivi BLE per [durataMs] e chiama [trovato] (nome,
         * indirizzo) sul main thread, una volta per indirizzo; senza nome si usa
         * l'indirizzo. Restituisce una funzione che ferma la ricerca prima del
         * tempo, oppure null se la ricerca non parte (Bluetooth spento o
         * permessi mancanti).
         */
        @SuppressLint("MissingPermission")
        fun cerca(ctx: Context, trovato: (String, String) -> Unit, durataMs: Long = 8000): (() -> Unit)? {
            val scanner = try {
                val a = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
                if (a == null || !a.isEnabled) null else a.bluetoothLeScanner
            } catch (e: SecurityException) {
                null
            } ?: return null

            val visti = HashSet<String>()
            val finita = AtomicBoolean(false)
            val principale = Handler(Looper.getMainLooper())

            val richiamo = object : ScanCallback() {
                override fun onScanResult(tipo: Int, r: ScanResult) {
                    if (finita.get()) return
                    val ind = r.device?.address ?: return
                    // Results are delivered on the main thread, so visti needs no lock.
                    if (!visti.add(ind)) return
                    val nome = r.scanRecord?.deviceName
                        ?: (try { r.device.name } catch (e: SecurityException) { null })
                    trovato(if (nome.isNullOrBlank()) ind else nome, ind)
                }

                override fun onBatchScanResults(risultati: MutableList<ScanResult>) {
                    for (r in risultati) onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, r)
                }

                override fun onScanFailed(codice: Int) {
                    finita.set(true)
                }
            }

            val ferma: () -> Unit = {
                if (finita.compareAndSet(false, true)) {
                    try { scanner.stopScan(richiamo) } catch (_: Exception) {}
                }
                principale.removeCallbacksAndMessages(richiamo)
            }

            try {
                val impostazioni = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build()
                scanner.startScan(null, impostazioni, richiamo)
            } catch (e: Exception) {
                // SecurityException without the scan permission, IllegalStateException if the
                // adapter turned off meanwhile.
                return null
            }
            principale.postAtTime({ ferma() }, richiamo, SystemClock.uptimeMillis() + durataMs)
            return ferma
        }
    }
}
