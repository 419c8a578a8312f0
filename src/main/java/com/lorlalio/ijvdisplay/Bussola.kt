package com.lorlalio.ijvdisplay

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Bussola basata su accelerometro + magnetometro.
 *
 * Fa la media circolare di 8 azimut, toglie 4° e passa a `suAngolo` il nuovo angolo e
 * il precedente quando i due distano meno di 10°.
 */
class Bussola(ctx: Context, private val suAngolo: (angolo: Float, precedente: Float) -> Unit) : SensorEventListener {

    /**
     * Both sensors must exist; otherwise `avvia` registers nothing and no angle is ever reported.
     */
    private val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val acc: Sensor? = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private val mag: Sensor? = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

    private var accValues: FloatArray? = null
    private var magValues: FloatArray? = null
    private var sommaSin = 0.0
    private var sommaCos = 0.0
    private var campioni = 0

    /** Ultimo angolo medio letto, per calcolare lo scarto tra un letto e il successivo. */
    @Volatile
    var bearing: Float = 0f
        private set

    val disponibile: Boolean
        get() = acc != null && mag != null

    fun avvia() {
        if (!disponibile) return
        sm.registerListener(this, acc, SensorManager.SENSOR_DELAY_NORMAL)
        sm.registerListener(this, mag, SensorManager.SENSOR_DELAY_NORMAL)
    }

    fun ferma() { sm.unregisterListener(this) }

    /** Si calcola solo con letture ad affidabilità alta. */
    override fun onSensorChanged(e: SensorEvent) {
        val affidabile = e.accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH
        when (e.sensor.type) {
            // A copy is kept because the framework can reuse the event's array for later events.
            // The other sensor's last stored values are used whatever their accuracy.
            Sensor.TYPE_ACCELEROMETER -> { accValues = e.values.clone(); if (affidabile) calcola() }
            Sensor.TYPE_MAGNETIC_FIELD -> { magValues = e.values.clone(); if (affidabile) calcola() }
        }
    }

    private fun calcola() {
        val a = accValues ?: return
        val m = magValues ?: return
        val rot = FloatArray(9)
        val inclin = FloatArray(9)
        // This fails when gravity and the magnetic field give no usable matrix. The sample is then
        // skipped and does not count toward the 8.
        if (!SensorManager.getRotationMatrix(rot, inclin, a, m)) return
        val orient = FloatArray(3)
        SensorManager.getOrientation(rot, orient)
        // Media circolare dei coseni e dei seni: gli angoli vicini a 0/360 non si sommano.
        sommaSin += sin(orient[0].toDouble())
        sommaCos += cos(orient[0].toDouble())
        // One reading is produced every 8 accepted samples.
        campioni++
        if (campioni < 8) return
        // Correzione fissa di 4°, riportata in 0..360.
        val angoloLetto = ((Math.toDegrees(atan2(sommaSin, sommaCos)).toFloat() - 4f) % 360f + 360f) % 360f
        val scarto = differenza(angoloLetto, bearing)
        // Si notifica solo se lo scarto dal precedente è sotto i 10°.
        if (scarto < 10f) {
            // The previous angle is passed so the callback can measure the change itself.
            suAngolo(angoloLetto, bearing)
        }
        // The bearing is updated even when the callback is skipped. A jump of 10° or more is
        // reported on the next batch only if that batch stays near the new value.
        bearing = angoloLetto
        // The sums are reset so each batch of 8 is independent.
        campioni = 0; sommaSin = 0.0; sommaCos = 0.0
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    companion object {
        /** Differenza tra due angoli su un giro: 5° e 355° distano 10°, non 350°. */
        fun differenza(a: Float, b: Float): Float {
            val d = kotlin.math.abs(a - b) % 360f
            return if (d > 180f) 360f - d else d
        }
    }
}
