/*
 * Handles map taps: a confirmed single tap resumes redrawing and closes every info window on the
 * map, and a long press hands the pressed point to chiediCasaQui.
 */
package com.lorlalio.ijvdisplay

import com.lorlalio.ijvdisplay.dati.LatLon

import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.infowindow.InfoWindow

internal class MapReceiverPunti(
    private val activity: MainActivity) : MapEventsReceiver {

    override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
        activity.pausaRidisegno(false)
        InfoWindow.closeAllInfoWindowsOn(activity.map)
        // Returning false leaves the tap unconsumed, so other overlays still get it.
        return false
    }

    override fun longPressHelper(p: GeoPoint?): Boolean {
        p?.let { activity.chiediCasaQui(LatLon(it.latitude, it.longitude)) }
        return true
    }
}
