/*
 * Draws each arrow in the list on every map pass. Its latitude and longitude are turned into
 * screen pixels through the projection. The canvas is then translated, rotated and scaled, so
 * shapes defined around the origin and pointing up land at the right spot and angle. The paints
 * and the reused point are shared by all arrows, so their colors are set again for each arrow
 * before it is drawn.
 */
package com.lorlalio.ijvdisplay

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Overlay

/**
 *  Overlay che disegna sulla mappa un insieme di frecce, ognuna ruotata,
 *  scalata e con la propria trasparenza.
 */
class FrecceMappa : Overlay() {

    /** Una freccia da disegnare, posizionata in gradi di latitudine/longitudine. */
    class Freccia(
        val lat: Double,
        val lon: Double,
        /** Rotazione oraria in gradi (0 = verso l'alto, 270 = verso sinistra). */
        val gradi: Double,
        /** true = asta con punta, false = punta con contorno bianco. */
        val sonda: Boolean,
        /** Fattore di scala del disegno. */
        val scala: Float,
        val alfa: Int
    )

    /** Frecce disegnate ad ogni passata. */
    var frecce: List<Freccia> = emptyList()

    /** Riempimento rosso delle punte; il colore si imposta per ogni freccia. */
    private val rosso = Paint(Paint.ANTI_ALIAS_FLAG)
    /** Asta delle sonde. */
    private val linea = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2.5f
    }

    /** Contorno bianco dei simboli senza asta. */
    private val bordo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f
    }

    /** Punta in cima all'asta delle sonde. */
    private val puntaSonda: Path
    /** Sagoma dei simboli senza asta. */
    private val puntaSimbolo: Path

    /** Riusato per non creare oggetti dentro il ciclo di disegno. */
    private val punto = Point()

    /**
     * Both heads are triangles with the tip toward negative y, so they point up before rotation;
     * the probe head's base at -13 overlaps the shaft, which ends at -15.
     */
    init {
        puntaSonda = Path().apply {
            moveTo(0f, -21f)
            lineTo(5f, -13f)
            lineTo(-5f, -13f)
            close()
        }
        puntaSimbolo = Path().apply {
            moveTo(0f, -22f)
            lineTo(5f, -15f)
            lineTo(-5f, -15f)
            close()
        }
    }

    override fun draw(c: Canvas, p: Projection) {
        frecce.forEach { f ->
            p.toPixels(GeoPoint(f.lat, f.lon), punto)
            // Only the transparency changes from arrow to arrow, so an alfa of 128 gives the same
            // red, half transparent.
            rosso.color = Color.argb(f.alfa, 198, 40, 40)
            // The transforms must be undone by the restore below, or the next arrow would be
            // placed relative to this one instead of the map.
            c.save()
            c.translate(punto.x.toFloat(), punto.y.toFloat())
            c.rotate(f.gradi.toFloat())
            c.scale(f.scala, f.scala)
            if (f.sonda) {
                // Sonda: asta + punta rossa.
                linea.color = rosso.color
                c.drawLine(0f, 0f, 0f, -15f, linea)
                c.drawPath(puntaSonda, rosso)
            } else {
                bordo.color = Color.argb(f.alfa, 255, 255, 255)
                // The fill goes first so the white outline is drawn on top of it.
                c.drawPath(puntaSimbolo, rosso)
                c.drawPath(puntaSimbolo, bordo)
            }
            c.restore()
        }
    }
}
