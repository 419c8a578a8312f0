package com.lorlalio.ijvdisplay.sstv

/** Una foto SSTV ricevuta. */
class FotoSstv(
    val modo: String,
    val vis: Int,
    val larghezza: Int, val altezza: Int,
    /** Righe ricevute; può essere < altezza. */
    val righe: Int,
    /** true se la ricezione si è interrotta prima della fine. */
    val interrotta: Boolean,
    /** Progressivo della foto (0 se non noto). */
    val numero: Int,
    /** Frequenza in Hz da cui è stata ricevuta (0 se non nota). */
    val frequenzaHz: Long,
    val rgb: ByteArray,      // 3 byte per pixel
    /** Byte del file della foto. */
    val file: ByteArray,
)
