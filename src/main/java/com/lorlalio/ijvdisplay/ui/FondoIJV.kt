/*
 * Drawable that paints the app background. The vertical gradient shader is rebuilt in
 * onBoundsChange. draw fills the bounds with it, then adds two radial glows whose positions depend
 * on t. Changing t triggers no redraw by itself; it only affects the next draw call.
 */
package com.lorlalio.ijvdisplay.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * Sfondo dell'app: un gradiente verticale e due aloni, uno caldo in alto a
 * sinistra e uno freddo in basso a destra, che si spostano con [t] ∈ 0..1.
 *
 * Usa i colori di Stile: il fondo è [Stile.FONDO]/[Stile.FONDO_ALTO], le
 * luci sono colori di Stile con alfa.
 */
class FondoIJV(var t: Float = 0.5f) : Drawable() {

    private val fondo = Paint()
    private val luce = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onBoundsChange(b: Rect) {
        // Top colour FONDO_ALTO blends into FONDO by the vertical midpoint; the lower half is flat
        // FONDO.
        fondo.shader = LinearGradient(
            0f, b.top.toFloat(), 0f, b.bottom.toFloat(),
            intArrayOf(Stile.FONDO_ALTO, Stile.FONDO, Stile.FONDO),
            floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP
        )
    }

    private fun cerchio(c: Canvas, x: Float, y: Float, r: Float, colore: Int) {
        // Empty bounds give a zero radius. RadialGradient rejects a radius that is not positive,
        // so the glow is skipped.
        if (r <= 0f) return
        // The colour fades to fully transparent at the rim.
        luce.shader = RadialGradient(x, y, r, colore, 0, Shader.TileMode.CLAMP)
        c.drawCircle(x, y, r, luce)
    }

    override fun draw(c: Canvas) {
        val b = bounds
        val w = b.width().toFloat()
        val h = b.height().toFloat()
        c.drawRect(b, fondo)
        // Alone caldo in alto a sinistra: scivola un po' con t.
        val xc = b.left + w * (0.15f + 0.25f * t)
        val yc = b.top + h * 0.08f
        cerchio(c, xc, yc, w * 0.75f, Stile.alfa(Stile.ARANCIO, 0.22f))
        // Alone freddo in basso a destra.
        val xb = b.left + w * (0.9f - 0.3f * t)
        val yb = b.top + h * 0.92f
        cerchio(c, xb, yb, w * 0.8f, Stile.alfa(Stile.CELESTE, 0.14f))
    }

    /**
     * Alpha and colour filter apply to both paints, so the glows follow the background.
     */
    override fun setAlpha(alpha: Int) { fondo.alpha = alpha; luce.alpha = alpha }
    override fun setColorFilter(cf: ColorFilter?) { fondo.colorFilter = cf; luce.colorFilter = cf }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.OPAQUE
}

/** Vista a tutto schermo che mostra [FondoIJV]. */
class SfondoIJV(ctx: android.content.Context) : android.view.View(ctx) {
    init { background = FondoIJV() }
}
