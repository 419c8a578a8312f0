/*
 * Takes a dp converter and builds new params on each call, so rows never share one instance.
 */
package com.lorlalio.ijvdisplay

import android.widget.LinearLayout

/** Come lpPieno, con margini di 4dp ai lati e 5dp sopra e sotto. */
internal val lpRiga: ((Int) -> Int) -> LinearLayout.LayoutParams = { dp ->
                lpPieno().apply {
                    setMargins(dp(4), dp(5), dp(4), dp(5))
                }
            }
