package com.lorlalio.ijvdisplay

import android.widget.LinearLayout

/** Larghezza piena, altezza secondo il contenuto. */
val lpPienoI = { LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) }
