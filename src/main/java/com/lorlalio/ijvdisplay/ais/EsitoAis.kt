package com.lorlalio.ijvdisplay.ais

/** Esito di una frase: la nave aggiornata, il tipo di messaggio e se ha dato una posizione valida. */
data class EsitoAis(val nave: Nave, val tipo: Int, val posizione: Boolean)
