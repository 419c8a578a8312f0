package com.lorlalio.ijvdisplay.ingresso

/** [soccorso] = vero se il messaggio e' un allarme di soccorso (DSC DISTRESS). */
data class MessaggioRadio(val tipo: String, val freq: String, val intestazione: String,
                          val corpo: String, val soccorso: Boolean)
