package com.lorlalio.ijvdisplay.dati

/** Tipi di icona usati per rappresentare velivoli e stazioni APRS. */
enum class Icona { SALE, SCENDE, PERSA, APRS_MOBILE, APRS_OGGETTO, APRS_FISSA, APRS_METEO, APRS_DIGI }
