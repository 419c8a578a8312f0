package com.lorlalio.ijvdisplay.ui

import android.content.Context
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView

import kotlin.math.abs
import kotlin.math.max

/**
 * TextView che riduce da sola la dimensione del testo, un pixel per volta,
 * finché ogni parola entra in larghezza, le righe non superano il massimo
 * e, se l'altezza è fissa, il testo entra anche in altezza. Non scende
 * mai sotto minimoSp.
 */
class Scritta(ctx: Context, righe: Int = Int.MAX_VALUE,
              private val minimoSp: Float = 7f) : TextView(ctx) {

    private var dentro = false
    private var voluta = super.getTextSize() // dimensione iniziale, prima di toccare niente

    init {
        // una riga: tronca con i puntini; altrimenti limita le righe se indicato
        if (righe == 1) { setMaxLines(1); ellipsize = TextUtils.TruncateAt.END }
        else if (righe != Int.MAX_VALUE) setMaxLines(righe)
    }

    override fun setTextSize(unit: Int, size: Float) {
        super.setTextSize(unit, size)
        if (!dentro) { voluta = super.getTextSize(); adatta() } // cambio esterno: nuova dimensione voluta
    }

    override fun setMaxLines(maxLines: Int) { super.setMaxLines(maxLines); adatta() }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w != oldw || h != oldh) adatta()
    }

    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, after: Int) {
        super.onTextChanged(text, start, before, after)
        adatta()
    }

    fun adatta() {
        if (voluta <= 0f || width <= 0 || height <= 0) return
        val lp = layoutParams
        val altoFisso = lp != null && lp.height > 0
        if (lp != null && lp.width == ViewGroup.LayoutParams.WRAP_CONTENT) return // nessuna colonna cui adattarsi
        val w = width - compoundPaddingLeft - compoundPaddingRight
        val h = height - compoundPaddingTop - compoundPaddingBottom
        if (w <= 0) return

        val txt = text?.toString() ?: ""
        if (txt.isEmpty()) { metti(voluta); return }

        val minPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, minimoSp, resources.displayMetrics)
        val parole = txt.split(" ").filter { it.isNotEmpty() }
        val p = TextPaint(paint)
        var s = voluta
        while (s > minPx) {
            p.textSize = s
            if (entra(txt, parole, p, w, h, altoFisso)) break
            s -= 1f
        }
        metti(max(s, minPx))
    }

    private fun entra(txt: String, parole: List<String>, p: TextPaint, w: Int, h: Int, altoFisso: Boolean): Boolean {
        if (parole.any { p.measureText(it) > w }) return false // una parola sola più larga del riquadro
        val b = StaticLayout.Builder.obtain(txt, 0, txt.length, p, w)
            .setAlignment(Layout.Alignment.ALIGN_NORMAL)
            .setIncludePad(includeFontPadding)
            .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) b.setUseLineSpacingFromFallbacks(true)
        val layout = b.build()
        if (layout.lineCount > maxLines) return false
        return !altoFisso || layout.height <= h
    }

    private fun metti(px: Float) {
        if (abs(px - super.getTextSize()) < 0.5f) return
        dentro = true
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, px)
        dentro = false
    }
}
