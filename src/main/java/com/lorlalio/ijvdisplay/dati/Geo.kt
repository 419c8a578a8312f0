package com.lorlalio.ijvdisplay.dati

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Calcoli puramente geografici: destinazione in base a lat/lon + rotta +
 * distanza, punto medio tra due punti, verifica se una distanza rientra nella
 * scala della mappa per un livello di zoom, e stima dei secondi all'atterraggio.
 */
object Geo {
    const val MAPBASE = 25.0
    const val RAGGIO_TRACKER_KM = 6372.795477598
    const val ZOOM_MAX = 21.0

    private fun rad(gradi: Double) = Math.toRadians(gradi)
    private fun deg(rad: Double) = Math.toDegrees(rad)

    fun destinazione(base: LatLon, bearing: Double, distanza: Double,
                     raggio: Double = RAGGIO_TRACKER_KM): LatLon {
        // distanza and raggio must share a unit. The default radius is in km, so distanza is then
        // in km. The ratio is the angular distance in radians.
        val angolare = distanza / raggio
        val latBase = rad(base.lat)
        val lonBase = rad(base.lon)
        val rotta = rad(bearing)
        val latDest = asin(sin(latBase) * cos(angolare) +
                cos(latBase) * sin(angolare) * cos(rotta))
        var lonDest = deg(lonBase + atan2(
            sin(rotta) * sin(angolare) * cos(latBase),
            cos(angolare) - sin(latBase) * sin(latDest)))
        // A single wrap is enough when base.lon is within ±180, because atan2 adds at most ±180
        // degrees.
        if (lonDest > 180) lonDest -= 360
        if (lonDest < -180) lonDest += 360
        return LatLon(deg(latDest), lonDest)
    }

    /** Punto medio sulla sfera (formula del "midpoint" con i vettori cartesiani). */
    fun puntoMedio(a: LatLon, b: LatLon): LatLon {
        val dLon = rad(b.lon - a.lon)
        val latA = rad(a.lat); val latB = rad(b.lat); val lonA = rad(a.lon)
        val bx = cos(latB) * cos(dLon)
        val by = cos(latB) * sin(dLon)
        val latMid = atan2(sin(latA) + sin(latB),
            sqrt((cos(latA) + bx) * (cos(latA) + bx) + by * by))
        // The longitude is not wrapped. For example, a.lon 170 and b.lon -160 give 185.
        val lonMid = lonA + atan2(by, cos(latA) + bx)
        return LatLon(deg(latMid), deg(lonMid))
    }

    /**
     * true se la distanza indicata (in metri) supera l'area visibile della mappa
     * per il livello di zoom attuale.
     */
    fun fuoriVista(distanzaM: Double, zoomLev: Double, zoomMax: Double = ZOOM_MAX,
                   base: Double = MAPBASE): Boolean =
        distanzaM > base * 2.0.pow(zoomMax - zoomLev - 1.5)

    /** true se distanzaM è troppo alta o troppo bassa per l'attuale livello di
     * zoom. */
    fun fuoriScala(distanzaM: Double, zoomLev: Double, zoomMax: Double = ZOOM_MAX,
                   base: Double = MAPBASE): Boolean {
        // With zoomMax 21 and zoomLev 15, bordo is 25 * 2^5.5 ≈ 1131 m and soglia is 25 * 2^7 =
        // 3200 m. Anything outside 1131..3200 m counts as out of scale.
        val bordo = 2.0.pow(zoomMax - zoomLev - 0.5) * base
        val soglia = base * 2.0.pow(zoomMax - zoomLev + 1)
        return distanzaM > soglia || distanzaM < bordo
    }

    /** Distanza in metri tra due coordinate (formula dell'haversine, raggio
     * terrestre medio). */
    fun haversineM(a: LatLon, b: LatLon): Double {
        // This radius is in metres, unlike RAGGIO_TRACKER_KM, so the result is in metres.
        val raggio = 6_371_008.8
        val dLat = rad(b.lat - a.lat)
        val dLon = rad(b.lon - a.lon)
        val h = sin(dLat / 2).pow(2) +
                cos(rad(a.lat)) * cos(rad(b.lat)) * sin(dLon / 2).pow(2)
        return 2 * raggio * asin(sqrt(h))
    }

    /**
     * Stima dei secondi all'atterraggio dall'altezza attuale e dalla velocità di
     * discesa: un tempo fisso per fascia di altezza più il tratto residuo della
     * fascia diviso per la discesa; sotto i 1000 solo altezza/discesa.
     * 0 se non si sta scendendo o se l'altezza è oltre le fasce note.
     */
    fun secondiAllAtterraggio(altezza: Int, discesa: Double): Double {
        // This also keeps the divisions below from dividing by zero.
        if (discesa <= 0.0) return 0.0
        val h = altezza.toDouble()
        // Example: altezza 12000 with discesa 10 gives 1730 + 2000/10 = 1930 s. Altitudes of 38000
        // and above return 0.
        return when (altezza) {
            in 30_000..37_999 -> 2893 + (h - 30_000) / discesa
            in 25_000..29_999 -> 2732 + (h - 25_000) / discesa
            in 20_000..24_999 -> 2524 + (h - 20_000) / discesa
            in 15_000..19_999 -> 2230 + (h - 15_000) / discesa
            in 10_000..14_999 -> 1730 + (h - 10_000) / discesa
            in 5_000..9_999 -> 1016 + (h - 5_000) / discesa
            in 4_000..4_999 -> 850 + (h - 4_000) / discesa
            in 1_000..3_999 -> 250 + (h - 1_000) / discesa
            else -> if (altezza < 1_000) h / discesa else 0.0
        }
    }
}
