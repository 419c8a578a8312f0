/*
 * Formats one byte as two lowercase hex digits, e.g. 10 gives 0a.
 */
package com.lorlalio.ijvdisplay

internal object IdByteHex : (Byte) -> CharSequence {

    override fun invoke(it: Byte): CharSequence = "%02x".format(it)
}
