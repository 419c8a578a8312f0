package com.lorlalio.ijvdisplay

/**
 * Funzioni opzionali attivabili/disattivabili con un solo interruttore.
 *
 * Per disattivare una funzione basta cambiare il suo valore a `false`.
 */
object Funzioni {

    /** Ricerca e scelta degli apparati Bluetooth. */
    const val BLUETOOTH = true
}
