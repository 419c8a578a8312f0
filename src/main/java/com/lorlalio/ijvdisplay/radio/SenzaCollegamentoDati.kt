/*
 * Exception carrying no message or cause, told apart only by its type.
 */
package com.lorlalio.ijvdisplay.radio

class SenzaCollegamentoDati : Exception()
