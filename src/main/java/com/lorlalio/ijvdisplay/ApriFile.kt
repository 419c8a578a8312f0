package com.lorlalio.ijvdisplay

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

// Apre il file se esiste, altrimenti null.
internal class ApriFile(
    private val f: File) : () -> InputStream? {

    /**
     * The caller owns the stream and must close it.
     */
    override fun invoke(): InputStream? = if (f.exists()) FileInputStream(f) else null
}
