package com.lorlalio.ijvdisplay.relay

/**
 * Costanti e formato del datagramma del relay: prima riga /IJV1\r\n,
 * poi le righe.
 */
object Relay {

    // Host and ports read at each use, so the JVM properties can point them elsewhere (a stand-in).
    val HOST: String get() = System.getProperty("ijvdisplay.relay", "vpn.relay-host.example")
    val PORTA_INGRESSO: Int get() = Integer.getInteger("ijvdisplay.relay.ingresso", 8887)
    val PORTA_TCP: Int get() = Integer.getInteger("ijvdisplay.relay.tcp", 8901)
    const val CANALE = 99
    const val PREFISSO = "/IJV1"
    const val MAX_PACCHETTO = 1200 // byte massimi per datagramma

    /**
     * Impacchetta i gruppi di righe in datagrammi di al massimo
     * MAX_PACCHETTO byte. Vedi Condivisione.prendi.
     */
    fun pacchetti(gruppi: List<List<String>>): List<ByteArray> {
        // 1200 - 5 - 2 = 1193 characters are left for the lines after "/IJV1\r\n".
        val limite = MAX_PACCHETTO - PREFISSO.length - 2 // \r\n prima riga
        val pacchetti = ArrayList<ByteArray>()
        val corrente = StringBuilder()

        fun chiudi() {
            if (corrente.isEmpty()) return
            // Non-ASCII characters are encoded as '?', one byte each, so the character count
            // matches the byte count.
            pacchetti.add((PREFISSO + "\r\n" + corrente).toByteArray(Charsets.US_ASCII))
            corrente.setLength(0)
        }

        for (gruppo in gruppi) {
            // Un gruppo non si spezza mai: se da solo supera il limite,
            // si scarta intero.
            val testo = gruppo.joinToString("") { it.trim() + "\r\n" }
            if (testo.length > limite) continue
            // A group that would overflow starts a new datagram instead of being split.
            if (corrente.length + testo.length > limite) chiudi()
            corrente.append(testo)
        }
        chiudi()
        return pacchetti
    }

    /** Righe di un datagramma, null se non è un datagramma del relay. */
    fun righe(dati: ByteArray): List<String>? {
        val testo = String(dati, Charsets.ISO_8859_1)
        // Both LF and CRLF are accepted; trim removes the trailing \r from each line.
        if (!testo.startsWith("$PREFISSO\r\n") && !testo.startsWith("$PREFISSO\n")) return null
        return testo.split('\n').drop(1).map { it.trim() }.filter { it.isNotEmpty() }
    }
}
