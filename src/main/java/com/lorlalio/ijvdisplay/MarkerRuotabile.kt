/*
 * Remembers where and at what angle the icon was last drawn. Once the base hit test passes, the
 * touch is rotated back by that angle around the drawn point and checked against the unrotated
 * icon rectangle, offset by its anchor. Without an icon the test fails.
 */
package com.lorlalio.ijvdisplay

import android.graphics.Canvas
import android.view.MotionEvent

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 *  Marker il cui test di tocco tiene conto della rotazione dell'icona:
 *  il punto toccato viene riportato nel sistema dell'icona non ruotata
 *  e confrontato con il suo rettangolo.
 */
class MarkerRuotabile(mapView: MapView) : Marker(mapView) {
    // Ultimo punto e rotazione con cui l'icona e' stata disegnata.
    private var px = 0; private var py = 0; private var giro = 0f
    override fun drawAt(c: Canvas, x: Int, y: Int, r: Float) {
        px = x; py = y; giro = r
        super.drawAt(c, x, y, r)
    }
    override fun hitTest(e: MotionEvent, mv: MapView): Boolean {
        if (!super.hitTest(e, mv)) return false
        if (giro == 0f) return true
        val d = icon ?: return false
        // With giro at 90, a touch 10 px above the point maps to lx -10 and ly 0.
        val a = Math.toRadians(-giro.toDouble())
        val x = e.x - px; val y = e.y - py
        val lx = x * Math.cos(a) - y * Math.sin(a)
        val ly = x * Math.sin(a) + y * Math.cos(a)
        val l = -d.intrinsicWidth * mAnchorU; val t = -d.intrinsicHeight * mAnchorV
        return lx >= l && lx <= l + d.intrinsicWidth && ly >= t && ly <= t + d.intrinsicHeight
    }
}
