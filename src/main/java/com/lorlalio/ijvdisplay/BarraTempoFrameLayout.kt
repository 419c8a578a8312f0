/*
 * Turns every touch on the time bar into a cursor position; intercepting always returns true, so
 * child views never receive the events. A press enlarges the pill and jumps the cursor only if it
 * lands right of the label. A drag follows the finger once it has moved past 6dp. A release with
 * no drag that began on the label resets the progress to 0.
 */
package com.lorlalio.ijvdisplay

import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Contenitore della barra del tempo: intercetta tutti i tocchi e li traduce
 * nella posizione del cursore. Un tocco senza trascinamento sulla scritta
 * riporta il cursore a zero.
 */
class BarraTempoFrameLayout(
    private val activity: MainActivity,
    private val dp: (Float) -> Int
) : FrameLayout(activity) {

    private var giu = 0f
    private var mosso = false
    override fun onInterceptTouchEvent(e: MotionEvent) = true

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                giu = e.x; mosso = false
                activity.pillolaTempo.animate().scaleY(1.35f).scaleX(1.02f).setDuration(120).start()
                if (e.x > activity.pillolaTempo.left + activity.scrittaTempo.right) segui(e.x)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Small finger jitter over the label does not move the cursor, and once set, mosso
                // stays true until the next press.
                if (!mosso && Math.abs(e.x - giu) > dp(6f)) mosso = true
                if (mosso) segui(e.x)
                return true
            }
            MotionEvent.ACTION_UP -> {
                activity.pillolaTempo.animate().scaleY(1f).scaleX(1f).setDuration(160).start()
                // This checks the press position giu, not where the finger lifted.
                if (!mosso && giu <= activity.pillolaTempo.left + activity.scrittaTempo.right) {
                    activity.cursoreTempo.progress = 0
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                activity.pillolaTempo.animate().scaleY(1f).scaleX(1f).setDuration(160).start()
                return true
            }
        }
        return true
    }

    /** Porta il cursore alla posizione x, misurata dentro la parte utile della SeekBar. */
    private fun segui(x: Float) {
        val s = activity.cursoreTempo
        val xUtile = x - (activity.pillolaTempo.left + s.left + s.paddingLeft)
        // With paddings of 10, a width of 220 and max 100, an xUtile of 50 gives 50 / 200 * 100 =
        // 25; the floor of 1 avoids dividing by zero before layout.
        val larghezzaUtile = (s.width - s.paddingLeft - s.paddingRight).coerceAtLeast(1)
        s.progress = ((xUtile / larghezzaUtile) * s.max).toInt().coerceIn(0, s.max)
    }
}
