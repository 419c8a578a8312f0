package com.lorlalio.ijvdisplay.ingresso

import java.io.ByteArrayOutputStream

/**
 * Smistatore dell'ingresso dati.
 *
 * Riceve byte dalla sorgente e ne fa dei MESSAGGI, uno per uno:
 *  - a inizio riga ogni byte è offerto ai TELAI registrati: quello che
 *    riconosce l'inizio raccoglie i byte fino al suo terminatore;
 *  - gli altri byte formano righe, chiuse da `\n`, classificate e
 *    consegnate in un colpo solo;
 *  - una riga di CONTROLLO (`#IJV `) che dichiara una lunghezza innesca
 *    un BLOCCO: esattamente N byte NUDI seguono, anche se quei byte sono
 *    `\r`, `\n` o altro controllo. Non entrano in accumulatori di
 *    righe/telai;
 *  - il testo stampabile va a [suTesto], poi si avvisa [suByte].
 *
 * onByte() gira sul thread della sorgente, serializzato da un lock
 * interno. Ogni consegna è protetta: un'eccezione di un destinatario
 * scarta quel messaggio, non ferma la sorgente.
 */
class Smistatore : Ricevitore {
    companion object {
        /** Lunghezza massima di una riga: oltre, la riga è scartata. */
        const val MAX_RIGA = 512
        /** Tetto di sicurezza per la lunghezza di un blocco dichiarato. */
        const val MAX_BLOCCO = 1_048_576
    }

    /** Righe classificate e messaggi scartati. */
    @Volatile var righe = 0; private set
    @Volatile var scarti = 0; private set

    /**
     * Byte della riga in corso, chiusa al suo `\n`: classificata e
     * inviata in un punto solo. Oltre MAX_RIGA non cresce:
     * [rigaTroppoLunga] la segna da scartare.
     */
    private val riga = ByteArrayOutputStream(128)
    private var rigaTroppoLunga = false
    private val destinatari = HashMap<TipoMessaggio, (Messaggio) -> Unit>()
    private var telaioAttivo: Telaio? = null
    private val telai = ArrayList<Telaio>()

    /** Avvisi all'esterno: byte elaborati e cambio di stato della sorgente. */
    var suByte: (() -> Unit)? = null
    var suStato: ((StatoSorgente, String) -> Unit)? = null

    /**
     * Blocco dati dichiarato da una riga di controllo: esattamente
     * [bloccoRestanti] byte che seguono la riga, senza interrogare telai/riga.
     */
    private var bloccoRestanti = 0
    private var bloccoTipo = TipoMessaggio.SSTV
    private var bloccoAnnuncio = ""
    private val blocco = ByteArrayOutputStream()

    fun registra(tipo: TipoMessaggio, destinatario: (Messaggio) -> Unit) {
        destinatari[tipo] = destinatario
    }

    /**
     * Registra la MACCHINA di un formato-telaio binario. Ogni byte a
     * inizio riga la interroga, nell'ordine di registrazione: vince la
     * prima che riconosce l'inizio.
     */
    fun registraTelaio(t: Telaio) { telai.add(t) }

    // ---------- input ----------

    /** Testo stampabile arrivato con l'ultimo gruppo di byte, consegnato prima di [suByte]. */
    var suTesto: ((String) -> Unit)? = null

    /** Byte appena arrivati, sul thread della sorgente. */
    @Synchronized
    override fun onByte(buf: ByteArray, len: Int) {
        for (i in 0 until len) mangia(buf[i])
        // Testo arrivato adesso: consegnato dopo i messaggi.
        if (flusso.isNotEmpty()) { val s = flusso.toString(); flusso.setLength(0); suTesto?.invoke(s) }
        suByte?.invoke()
    }

    /**
     * Uno stato diverso da APERTA azzera tutto: ogni collegamento parte
     * pulito, e uno perso a metà messaggio non avvelena il successivo.
     */
    override fun onStato(stato: StatoSorgente, messaggio: String?) {
        // This includes IN_ATTESA_PERMESSO, not only CHIUSA and ERRORE.
        if (stato != StatoSorgente.APERTA) azzera()
        suStato?.invoke(stato, messaggio.orEmpty())
    }

    /** Scarta riga, telaio, blocco e testo in corso. */
    @Synchronized
    fun azzera() {
        riga.reset(); rigaTroppoLunga = false
        // The active telaio is reset too, so its partial bytes cannot carry into the next
        // connection.
        telaioAttivo?.azzera(); telaioAttivo = null
        bloccoRestanti = 0; blocco.reset()
        flusso.setLength(0); rigaTrattenuta = false; testoTrattenuto.setLength(0)
    }

    /**
     * Testo di una riga che inizia con `#`: trattenuto e passato a
     * [flusso] solo a fine riga, o quando supera MAX_RIGA caratteri.
     */
    private val testoTrattenuto = StringBuilder()
    private var rigaTrattenuta = false
    private fun mangia(b: Byte) {
        // A pending block takes every byte before telaio or line handling, even `\r` and `\n`. It
        // is armed in chiudiRiga, so the byte right after the control line's `\n` is its first
        // byte.
        if (bloccoRestanti > 0) {
            blocco.write(b.toInt())
            // For example, a declared length of 3 delivers after the third byte and adds "[3
            // byte]\n" to the text.
            if (--bloccoRestanti == 0) {
                val bytes = blocco.toByteArray()
                blocco.reset()
                flusso.append('[').append(bytes.size).append(" byte]\n")
                consegna(Messaggio.Binario(bloccoTipo, bytes, bloccoAnnuncio))
            }
            return
        }

        // Dentro un telaio i byte vanno solo al telaio, fino al suo
        // terminatore: `\r` e `\n` non chiudono righe.
        val telaioAttivo = this.telaioAttivo
        // The active telaio is cleared before delivery, so the byte after its terminator is back
        // at the start of a line.
        if (telaioAttivo != null) {
            val consegnato = telaioAttivo.aggiungi(b)
            if (consegnato != null) {
                this.telaioAttivo = null
                consegna(Messaggio.Binario(telaioAttivo.tipo, consegnato))
            }
            return
        }

        // Un telaio si cerca SOLO a inizio riga: mai nel mezzo di una
        // riga, né dopo una riga troncata.
        if (riga.size() == 0 && !rigaTroppoLunga) {
            for (t in telai) {
                // The byte a telaio recognises is consumed here and never reaches the line or the
                // text. The first telaio in registration order wins.
                if (t.inizia(b)) {
                    this.telaioAttivo = t
                    return
                }
            }
        }

        // Masking makes bytes 0x80..0xFF compare as 0..255 instead of negative values.
        when (val v = b.toInt() and 0xff) {
            // `\r` is neither stored nor shown, so CRLF and LF lines classify the same.
            0x0D -> {} // `\r` ignorato
            0x0A -> {
                if (rigaTrattenuta) {
                    flusso.append(testoTrattenuto).append('\n')
                    testoTrattenuto.setLength(0); rigaTrattenuta = false
                } else flusso.append('\n')
                chiudiRiga()
            }
            else -> {
                // Una riga che inizia con `#` trattiene il suo testo.
                if (riga.size() == 0 && v == 0x23) rigaTrattenuta = true
                // Past MAX_RIGA the byte is dropped and the line is flagged. At its `\n` the whole
                // line is counted in scarti, not classified.
                if (riga.size() < MAX_RIGA) riga.write(v) else rigaTroppoLunga = true
                // Solo i caratteri stampabili vanno al testo; TAB diventa spazio.
                val dest = if (rigaTrattenuta) testoTrattenuto else flusso
                when (v) {
                    in 0x20..0x7E -> dest.append(v.toChar())
                    0x09 -> dest.append(' ')
                }
                // Testo trattenuto troppo lungo: torna al flusso.
                if (rigaTrattenuta && testoTrattenuto.length > MAX_RIGA) {
                    flusso.append(testoTrattenuto); testoTrattenuto.setLength(0); rigaTrattenuta = false
                }
            }
        }
    }

    /** Riga completa: classificata una sola volta e consegnata nello stesso colpo. */
    private fun chiudiRiga() {
        val troppoLunga = rigaTroppoLunga
        // ISO-8859-1 maps each byte to one char, so no byte value can fail to decode.
        val s = riga.toString(Charsets.ISO_8859_1.name())
        riga.reset()
        rigaTroppoLunga = false
        // Blank or whitespace-only lines are dropped without counting either as a line or as a
        // discard.
        if (troppoLunga || s.isBlank()) {
            if (troppoLunga) scarti++
            return
        }
        righe++
        val t = s.trim()
        val tipo = when {
            // `#IJV ` è protocollo di controllo, non un dato.
            t.startsWith("#IJV ") -> TipoMessaggio.CONTROLLO
            Formati.tnc2(t) -> TipoMessaggio.APRS
            Formati.ais(t) -> TipoMessaggio.AIS
            Formati.messaggio(t) -> TipoMessaggio.MESSAGGIO
            else -> TipoMessaggio.TESTO
        }
        if (tipo == TipoMessaggio.CONTROLLO) {
            val lunghezza = Formati.lunghezzaBlocco(t)
            // A length outside 1..MAX_BLOCCO arms no block, but the line is still delivered as
            // CONTROLLO.
            if (lunghezza in 1..MAX_BLOCCO) {
                bloccoRestanti = lunghezza
                // Il tipo del blocco non è dichiarato: si assume SSTV.
                bloccoTipo = TipoMessaggio.SSTV
                bloccoAnnuncio = t
                blocco.reset()
            }
        }
        // The block is armed before delivery, so the next bytes go to it whatever the recipient
        // does.
        consegna(Messaggio.Riga(tipo, t))
    }

    /**
     * Testo stampabile accumulato sul thread della sorgente, così la
     * vista non si aggiorna a ogni carattere. Consegnato a [suTesto]
     * alla fine di onByte, dopo i messaggi.
     */
    private val flusso = StringBuilder()

    // Consegna al destinatario del tipo: senza destinatario, o se
    // fallisce, il messaggio è scartato.
    private fun consegna(m: Messaggio) {
        // One recipient per type: registering a type again replaces the earlier one.
        val c = destinatari[m.tipo]
        if (c == null) { scarti++; return }
        try {
            c(m)
        } catch (e: Exception) {
            scarti++
        }
    }
}
