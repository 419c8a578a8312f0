/*
 * Builds new layout params on each call, taking the full parent width and wrapping the height to
 * the content.
 */
package com.lorlalio.ijvdisplay

import android.view.ViewGroup
import android.widget.LinearLayout

internal object LpFilaPiena : () -> LinearLayout.LayoutParams {

    override fun invoke(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}
