/*
 * Reads a string preference by key, giving null when the key is absent.
 */
package com.lorlalio.ijvdisplay

import android.content.SharedPreferences

internal class LeggiPreferenza(
    private val pref: SharedPreferences) : (String) -> String? {

    override fun invoke(k: String): String? = pref.getString(k, null)
}
