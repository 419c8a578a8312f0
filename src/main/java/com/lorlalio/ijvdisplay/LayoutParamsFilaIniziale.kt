/*
 * Each call builds new params; a zero width with weight 1 splits the row's width evenly among
 * siblings of equal weight.
 */
package com.lorlalio.ijvdisplay

import android.widget.LinearLayout

/** Elemento di una fila: peso 1, altezza piena, margini di 4dp ai lati e 5dp sopra e sotto. */
internal val lpFila: ((Int) -> Int) -> LinearLayout.LayoutParams = { dp ->
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                setMargins(dp(4), dp(5), dp(4), dp(5))
            }
        }
