package com.lorlalio.ijvdisplay.ingresso

/** Il ciclo di vita di una sorgente. */
enum class StatoSorgente {
    /** Permesso chiesto, non ancora concesso. */
    IN_ATTESA_PERMESSO,
    /** Ricezione in corso. */
    APERTA,
    /** Collegamento chiuso. Ogni stato diverso da APERTA fa scartare a Smistatore il messaggio in corso. */
    CHIUSA,
    ERRORE,
}
