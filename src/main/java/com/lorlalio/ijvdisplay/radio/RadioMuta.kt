/*
 * Exception whose message is the string given to its constructor.
 */
package com.lorlalio.ijvdisplay.radio

class RadioMuta(messaggio: String) : Exception(messaggio)
