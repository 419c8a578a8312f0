package com.lorlalio.ijvdisplay.ingresso

/**
 * Il genere di un messaggio smistato, che decide a chi consegnarlo:
 *  - [TESTO]: una riga senza formato riconosciuto.
 *  - [APRS]: una riga TNC2.
 *  - [MESSAGGIO]: una riga in formato messaggio.
 *  - [CONTROLLO]: una riga `#IJV `, protocollo e non dato.
 *  - [SSTV]: un blocco o un telaio binario.
 *  - [AIS]: una riga AIS.
 */
enum class TipoMessaggio { APRS, MESSAGGIO, CONTROLLO, TESTO, SSTV, AIS }
