package com.lorlalio.ijvdisplay.aprs

/** Tipo di pacchetto testo APRS. */
enum class TipoTesto { MESSAGGIO, BOLLETTINO, ACK, REJ, TELEMETRIA }
