package com.lorlalio.ijvdisplay.sstv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface

/**
 * Dalla foto sorgente alla tela 320xH da trasmettere nel modo scelto, con il
 * nominativo stampato in alto.
 *
 * Con intera = true la foto sta tutta nella tela (bande nere), altrimenti
 * riempie la tela e quello che sfora viene ritagliato.
 */
object PreparaTx {

    fun tela(sorgente: Bitmap, modo: Sstv.ModoTx, intera: Boolean, nominativo: String): Bitmap {
        val W = Sstv.LARGHEZZA_TX
        val H = modo.altezza
        val out = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        c.drawColor(Color.BLACK)

        val iw = sorgente.width.toFloat()
        val ih = sorgente.height.toFloat()
        // min fits the whole photo and max fills the canvas and crops it. For example, 640x480
        // into 320x256 gives 0.5 (320x240 with 8px bands) or 0.533 (341x256, about 10.7px cut per
        // side).
        val s = if (intera) minOf(W / iw, H / ih) else maxOf(W / iw, H / ih)
        val dw = iw * s
        val dh = ih * s
        val rDst = RectF((W - dw) / 2f, (H - dh) / 2f, (W + dw) / 2f, (H + dh) / 2f)
        c.drawBitmap(sorgente, Rect(0, 0, sorgente.width, sorgente.height), rDst,
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))

        val nom = nominativo.trim().uppercase().take(12)
        if (nom.isNotEmpty()) {
            val t = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = Typeface.DEFAULT_BOLD
                textSize = 26f
            }
            // ascent() is negative, so glyph tops sit 4px below the top edge.
            val y = 4 - t.ascent()
            // contorno nero attorno al testo
            t.color = Color.BLACK
            // Eight black copies offset by 2px make the outline before the white text goes on top.
            for (dx in -2..2 step 2) for (dy in -2..2 step 2) if (dx != 0 || dy != 0)
                c.drawText(nom, 8f + dx, y + dy, t)
            t.color = Color.WHITE
            c.drawText(nom, 8f, y, t)
        }
        return out
    }

    /** RGB 24 bit, 3 byte per pixel. */
    fun rgb(b: Bitmap): ByteArray {
        val px = IntArray(b.width * b.height)
        b.getPixels(px, 0, b.width, 0, 0, b.width, b.height)
        val out = ByteArray(px.size * 3)
        for (i in px.indices) {
            // toByte keeps only the low 8 bits, so alpha is dropped and bytes come out R, G, B.
            out[i * 3]     = (px[i] shr 16).toByte()
            out[i * 3 + 1] = (px[i] shr 8).toByte()
            out[i * 3 + 2] = px[i].toByte()
        }
        return out
    }
}
