/*
 * An exception type with no message, cause or fields of its own.
 */
package com.lorlalio.ijvdisplay.mappe

class VerificaFallita : Exception()
