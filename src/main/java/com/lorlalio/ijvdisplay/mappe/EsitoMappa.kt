package com.lorlalio.ijvdisplay.mappe

/** Esito della scrittura mappa. */
enum class EsitoMappa {
    /** Scritta e verificata letta. */
    SCRITTA,
    /** La lista file o il file della mappa non sono ancora disponibili. */
    NON_ANCORA,
    /** Non c'è posto per il file della mappa. */
    SENZA_POSTO,
    /** Il posto per il file è più piccolo della mappa. */
    PIU_PICCOLA,
    /** Non c'è nessun modulo mappa (76) né GPS (70). */
    SENZA_MODULO,
}
