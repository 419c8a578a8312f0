package com.lorlalio.ijvdisplay.radio

/**
 * A write the radio refused or failed (a status not OK, or the sector read back differs);
 * OperazioniPosizione.invia reports pos_e_scrittura.
 */
class ScritturaFallita : Exception()
