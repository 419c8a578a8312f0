package com.lorlalio.ijvdisplay.ingresso

/** La scena da mostrare. */
enum class Vista { MAPPA, APRS, TERMINALE, MESSAGGI, SSTV, FAX, RADAR }
