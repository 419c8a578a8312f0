package com.lorlalio.ijvdisplay

import android.view.ViewGroup
import android.widget.LinearLayout

internal class FilaLpMargini(
    private val activity: MainActivity) : () -> LinearLayout.LayoutParams {

    /**
     * Width 0 with weight 1 makes the children share the row width equally. Horizontal margins
     * come from `dp(6)`, vertical ones from
     * `dp(5)`.
     */
    override fun invoke(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
            setMargins(
                activity.dp(6), activity.dp(5),
                activity.dp(6), activity.dp(5))
        }
}
