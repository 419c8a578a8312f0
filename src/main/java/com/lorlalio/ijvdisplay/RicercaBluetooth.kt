/*
 * Each callback appends one entry, tagged with the activity's BLE type, to a list owned by the
 * caller; repeated finds are not filtered out.
 */
package com.lorlalio.ijvdisplay

import java.util.ArrayList

/**
 * Raccoglie gli apparati BLE trovati come terne (nome, indirizzo, tipo).
 */
class RicercaBluetooth(
    private val trovati: ArrayList<Triple<String, String, String>>,
    private val activity: MainActivity
) : (String, String) -> Unit {
    override fun invoke(nome: String, ind: String) {
        trovati += Triple(nome, ind, activity.TIPO_BLE)
    }
}
