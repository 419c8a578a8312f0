/*
 * Stores a string preference; apply() saves asynchronously without waiting for disk.
 */
package com.lorlalio.ijvdisplay

import android.content.SharedPreferences

internal class ScriviPreferenza(
    private val pref: SharedPreferences) : (String, String) -> Unit {

    override fun invoke(k: String, v: String) { pref.edit().putString(k, v).apply() }
}
