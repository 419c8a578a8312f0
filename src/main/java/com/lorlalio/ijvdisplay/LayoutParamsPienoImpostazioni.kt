package com.lorlalio.ijvdisplay

import android.widget.LinearLayout

/** Larghezza piena, altezza secondo il contenuto. */
internal val lpPieno = { LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) }
