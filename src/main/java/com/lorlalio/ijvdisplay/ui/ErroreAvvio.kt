/*
 * Keeps a single crash report in the app's files directory. installa places Gestore in front of
 * the existing default uncaught-exception handler; Gestore writes a header and the stack trace and
 * then hands the exception on. leggi gives the text to ErroreActivity, and cancella removes it.
 * Every file access is wrapped in runCatching, so I/O failures turn into null or no action instead
 * of exceptions.
 */
package com.lorlalio.ijvdisplay.ui

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Registro minimo dei crash: niente servizi, niente invio automatico, solo
 * il testo dell'errore con in cima versione dell'app, modello, Android e
 * thread.
 *
 * Un solo file (`filesDir/ultimo_errore.txt`), sovrascritto a ogni crash e
 * cancellato quando l'utente prosegue. Non è una cronologia.
 */
object ErroreAvvio {

    private const val FILE = "ultimo_errore.txt"

    /** Installa il gestore delle eccezioni non catturate: scrive il registro
     *  e poi passa l'eccezione al gestore che c'era prima. */
    fun installa(ctx: Context) {
        val app = ctx.applicationContext
        val predefinito = Thread.getDefaultUncaughtExceptionHandler()
        // A second call finds its own Gestore and returns, so the handler is never chained to
        // itself.
        if (predefinito is Gestore) return   // già installato
        // Only the application context is kept, so the handler holds no Activity. The earlier
        // handler is stored to be called afterwards.
        Thread.setDefaultUncaughtExceptionHandler(Gestore(app!!, predefinito))
    }

    /** Il testo dell'ultimo errore, se c'è stato e non è ancora stato cancellato. */
    fun leggi(ctx: Context): String? = runCatching {
        val f = File(ctx.filesDir, FILE)
        // A blank file counts as no error.
        if (!f.isFile) null else f.readText().takeIf { it.isNotBlank() }
    }.getOrNull()

    fun cancella(ctx: Context) {
        runCatching { File(ctx.filesDir, FILE).delete() }
    }

    private class Gestore(
        val ctx: Context,
        val prima: Thread.UncaughtExceptionHandler?
    ) : Thread.UncaughtExceptionHandler {

        override fun uncaughtException(t: Thread, e: Throwable) {
            runCatching {
                // The full stack trace, causes included, is printed into a string.
                val traccia = StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString()
                val testata = buildString {
                    appendLine("IJV Display 1.9.12 (28)")
                    appendLine("${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), ${Build.DISPLAY}")
                    appendLine("thread ${t.name}, ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}")
                    appendLine()
                }
                // Overwrites any earlier report. The header is kept whole, and only the trace is
                // cut to its first 12,000 characters.
                File(ctx.filesDir, FILE).writeText(testata + traccia.take(12_000))
            }
            // Sits outside runCatching, so the earlier handler still runs even when writing the
            // report failed.
            prima?.uncaughtException(t, e)
        }
    }
}
