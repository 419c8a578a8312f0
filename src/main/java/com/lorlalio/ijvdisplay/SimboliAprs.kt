package com.lorlalio.ijvdisplay

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable

import com.lorlalio.ijvdisplay.aprs.Simbolo

import java.util.HashMap

/**
 * I fogli dei simboli APRS, ritagliati e messi in cache per tabella, indice,
 * sovrapposizione e lato.
 */
class SimboliAprs(private val res: Resources) {

    companion object {
        // Lato in px di una cella dei fogli.
        private const val LATO = 96
    }

    /**
     * Null until the first call to `fogli()`.
     */
    private var fogli: Array<Bitmap>? = null

    // I fogli si caricano la prima volta che servono.
    private fun fogli(): Array<Bitmap> {
        fogli?.let { return it }
        // Without scaling, each cell stays `LATO` pixels whatever the screen density, so the
        // source rectangles match the sheet.
        val opt = BitmapFactory.Options().apply { inScaled = false }
        return arrayOf(
            BitmapFactory.decodeResource(res, R.drawable.aprs_simboli_0, opt),
            BitmapFactory.decodeResource(res, R.drawable.aprs_simboli_1, opt),
            BitmapFactory.decodeResource(res, R.drawable.aprs_simboli_2, opt)).also { fogli = it }
    }

    private val fatte = HashMap<String, BitmapDrawable>()
    private val pennello = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)

    /** Icona di un simbolo, di lato px, oppure null se codici non mappati. */
    fun icona(symTab: String, symCode: String, lato: Int): BitmapDrawable? {
        val s = Simbolo.da(symTab, symCode) ?: return null
        // Tabella 0, indice 12, no overlay and lato 48 give the key "012 48". Each size is cached
        // separately.
        val chiave = "${s.tabella}${s.indice}${s.overlay ?: ' '}$lato"
        // The same drawable instance is returned to every caller of an identical key.
        fatte[chiave]?.let { return it }

        val fogli = fogli()
        // ARGB_8888 keeps a transparent background around the symbol.
        val bmp = Bitmap.createBitmap(lato, lato, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // The 96-px source cell is scaled to `lato` pixels.
        val dst = Rect(0, 0, lato, lato)

        // Il simbolo di base riempie tutto il riquadro.
        c.drawBitmap(fogli[s.tabella], Rect(
            s.colonna * LATO, s.riga * LATO,
            (s.colonna + 1) * LATO, (s.riga + 1) * LATO), dst, pennello)

        // La sovrapposizione, presa dal terzo foglio (16 colonne), si disegna sullo stesso riquadro.
        s.overlay?.let { lettera ->
            val i = Simbolo.indiceOverlay(lettera)
            // Overlay index 20 gives row 1 and column 4, so the source is (384, 96)-(480, 192).
            val riga = i / 16
            val colonna = i % 16
            c.drawBitmap(fogli[2], Rect(
                colonna * LATO, riga * LATO,
                (colonna + 1) * LATO, (riga + 1) * LATO), dst, pennello)
        }

        // Entries are never removed, so the cache grows with each new key.
        return BitmapDrawable(res, bmp).also { fatte[chiave] = it }
    }
}
