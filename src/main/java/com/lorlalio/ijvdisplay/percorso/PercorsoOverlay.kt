/*
 * Draws a Percorso on an osmdroid map in each draw pass, projecting every point to screen pixels
 * at that moment. Each segment with at least two points becomes a path stroked twice: a wide
 * translucent white pass under a narrower violet one, so the line keeps an outline. Green dots
 * then mark where segments start, and a ringed violet dot marks the latest point, drawn last so it
 * stays on top. Sizes scale by dp, and the Paint, Path and Point objects are created once and
 * reused across frames.
 */
package com.lorlalio.ijvdisplay.percorso

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point

import kotlin.math.abs

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Overlay

/**
 * Il tracciato disegnato sulla mappa: linea viola bordata di bianco,
 * partenza di ogni tratto verde, ultimo punto viola con anello ambra.
 */
class PercorsoOverlay(
    private val percorso: Percorso,
    private val dp: Float
) : Overlay() {

  private val bordo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE; strokeWidth = 6f * dp
    color = Color.argb(200, 255, 255, 255)
    strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND
  }
  private val linea = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE; strokeWidth = 3.5f * dp
    color = VIOLA
    strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND
  }
  private val pieno = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
  }
  private val contorno = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE; strokeWidth = 2f * dp; color = Color.WHITE
  }
  private val anello = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE; strokeWidth = 3f * dp
    color = Color.rgb(255, 196, 0)
  }
  /**
   * Shared output of pixel, overwritten by every call, so coordinates needed later must be copied
   * out first.
   */
  private val q = Point()
  private val path = Path()

  /**
   * Returns the shared q, not a new Point.
   */
  private fun pixel(p: Projection, pt: PuntoPercorso): Point {
    p.toPixels(GeoPoint(pt.lat, pt.lon), q)
    return q
  }

  override fun draw(c: Canvas, p: Projection) {
    if (percorso.punti == 0) return
    // Una linea per ogni tratto
    for (t in percorso.percorsi) {
      if (t.size < 2) continue
      path.reset()
      val primo = pixel(p, t[0])
      // Copied into plain ints because the next pixel call overwrites primo, which is the same
      // object as q.
      var ultimoX = primo.x
      var ultimoY = primo.y
      path.moveTo(ultimoX.toFloat(), ultimoY.toFloat())
      for (i in 1 until t.size) {
        val punto = pixel(p, t[i])
        // salta i punti a meno di 2 px dal precedente; l'ultimo si disegna sempre
        if (i >= t.size - 1 ||
            abs(punto.x - ultimoX) + abs(punto.y - ultimoY) >= 2) {
          path.lineTo(punto.x.toFloat(), punto.y.toFloat())
          ultimoX = punto.x
          ultimoY = punto.y
        }
      }
      // The border goes first and the line on top of it, so the white shows only along the edges.
      c.drawPath(path, bordo)
      c.drawPath(path, linea)
    }
    // Partenza di ogni tratto
    pieno.color = VERDE
    for (t in percorso.percorsi) {
      if (t.isEmpty()) continue
      val v = pixel(p, t[0])
      c.drawCircle(v.x.toFloat(), v.y.toFloat(), 6f * dp, pieno)
      c.drawCircle(v.x.toFloat(), v.y.toFloat(), 6f * dp, contorno)
    }
    // Ultimo punto
    percorso.ultimo?.let {
      val v = pixel(p, it)
      pieno.color = VIOLA
      c.drawCircle(v.x.toFloat(), v.y.toFloat(), 6f * dp, pieno)
      c.drawCircle(v.x.toFloat(), v.y.toFloat(), 6f * dp, contorno)
      // Outer ring at twice the dot radius.
      c.drawCircle(v.x.toFloat(), v.y.toFloat(), 12f * dp, anello)
    }
  }

  companion object {
    val VIOLA = Color.rgb(123, 31, 162)
    private val VERDE = Color.rgb(46, 125, 50)
  }
}
