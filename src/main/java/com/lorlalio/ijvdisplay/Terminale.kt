package com.lorlalio.ijvdisplay

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.max
import kotlin.math.min

/**
 * Terminale riusabile: una TextView monospazio modificabile dentro una ScrollView,
 * alimentata aggiungendo testo in coda.
 */
class Terminale(ctx: Context, coloreTesto: Int, attesa: String) {
    val vista: ScrollView
    private val testo: TextView
    /**
     * This only stops auto-scroll; trimming still happens.
     */
    var fermo = false

    init {
        testo = TextView(ctx).apply {
            typeface = Typeface.MONOSPACE
            textSize = 14f
            setTextColor(coloreTesto)
            setHintTextColor(0xFF666666.toInt())
            hint = attesa
            setPadding(12, 8, 12, 8)
            // The editable buffer type makes editableText non-null, and every other method reads
            // and writes through it.
            setText("", TextView.BufferType.EDITABLE)
        }
        vista = ScrollView(ctx).apply {
            isFillViewport = true
            addView(testo, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    val vuoto: Boolean get() = testo.editableText.isEmpty()

    fun contenuto(): String = testo.editableText.toString()

    fun aggiungi(s: String) {
        if (s.isEmpty()) return
        val e = testo.editableText
        e.append(s)
        dopo()
    }

    /**
     * Una riga del registro: [segno], uno spazio e la riga, su una riga propria.
     * I caratteri non stampabili sono resi «.».
     */
    fun registro(segno: String, riga: String) {
        // trimEnd drops all trailing whitespace (CR/LF included), and each UTF-16 unit outside
        // printable ASCII becomes one '.'.
        val r = riga.trimEnd()
                        .map { if (it.code in 32..126) it else '.' }
            .joinToString("")
        val e = testo.editableText
        // A log line always starts on a fresh line, without adding a blank one.
        val serveACapo = e.length > 0 && e[e.length - 1] != '\n'
        aggiungi((if (serveACapo) "\n" else "") + "$segno $r\n")
    }

    /**
     * Un avviso: l'intestazione colorata in grassetto, poi il corpo se non è vuoto.
     * Se il terminale non è vuoto è preceduto da un a capo.
     */
    fun aggiungiMessaggio(intestazione: String, corpo: String, colore: Int) {
        val b = SpannableStringBuilder()
        if (!vuoto) b.append("\n")
        val inizio = b.length
        b.append(intestazione)
        // EXCLUSIVE_EXCLUSIVE spans cover only the heading, so the following newline and body stay
        // plain.
        b.setSpan(ForegroundColorSpan(colore), inizio, b.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        b.setSpan(StyleSpan(Typeface.BOLD), inizio, b.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        b.append("\n")
        if (corpo.isNotEmpty()) b.append(corpo).append("\n")
        val e = testo.editableText
        e.append(b)
        dopo()
    }

    fun pulisci() = testo.editableText.clear()

    /**
     * Contenimento del buffer: oltre [MAX] caratteri taglia in blocco fino alla fine della riga
     * che contiene la posizione [TAGLIO]; poi, se non fermo, scorre in fondo.
     */
    private fun dopo() {
        val e = testo.editableText
        if (e.length > MAX) {
            var fine = TAGLIO
            // The scan runs from TAGLIO to the next newline, so the cut lands on a line boundary.
            // Example: 120,001 chars with a newline at 30,010 drop 30,011, leaving 89,990. If no
            // newline follows TAGLIO, the whole buffer is cleared.
            while (fine < e.length && e[fine] != '\n') fine++
            e.delete(0, min(fine + 1, e.length))
        }
        // Posting lets the scroll run after the new text is laid out. max keeps the scroll at 0
        // when the text is shorter than the view.
        if (!fermo) vista.post { vista.scrollTo(0, max(0, testo.bottom - vista.height)) }
    }

    fun mostra(si: Boolean) { vista.visibility = if (si) View.VISIBLE else View.GONE }

    companion object {
        const val MAX = 120_000
        const val TAGLIO = 30_000
    }
}
