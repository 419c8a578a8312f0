package com.lorlalio.ijvdisplay.ingresso

/** Il ciclo di vita di una sorgente. */
enum class StatoSorgente {
    /** Permesso chiesto, non ancora concesso. */
    IN_ATTESA_PERMESSO,
    /** Ricezione in corso. */
    APERTA,
    /**
     * Both this and ERRORE make Smistatore discard any message in progress.
     */
    CHIUSA,
    ERRORE,
}
