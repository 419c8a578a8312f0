package com.lorlalio.ijvdisplay.mappe

/** Esito della scrittura: il [risultato][EsitoMappa], la misura del file
 *  trovato prima e se quel file è stato tolto. */
data class ScritturaMappa(
    val esito: EsitoMappa,
    val primaByte: Long,
    val tolta: Boolean,
)
