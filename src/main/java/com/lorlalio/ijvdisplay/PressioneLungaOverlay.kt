/*
 * Long-press overlay that keeps presses on the map's zoom buttons away from the point receiver.
 */
package com.lorlalio.ijvdisplay

import android.view.MotionEvent

import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay

internal class PressioneLungaOverlay(
    o: MapReceiverPunti) : MapEventsOverlay(o) {

    override fun onLongPress(e: MotionEvent, mapView: MapView): Boolean {
        val display = mapView.zoomController.display
        // A press on the zoom-in or zoom-out button counts as handled and stops here.
        return if (display.isTouchedRotated(e, true) || display.isTouchedRotated(e, false))
            true else super.onLongPress(e, mapView)
    }
}
