package com.lorlalio.ijvdisplay.radar

/** Da dove viene la posizione corrente usata come centro del radar. */
enum class FontePos { GPS, CFG, NONE, TELEFONO }
