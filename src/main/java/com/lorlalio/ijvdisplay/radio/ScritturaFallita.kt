package com.lorlalio.ijvdisplay.radio

/**
 * The sector read back after writing differs; invia reports pos_e_scrittura.
 */
class ScritturaFallita : Exception()
