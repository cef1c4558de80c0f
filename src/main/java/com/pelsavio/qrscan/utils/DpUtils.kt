/*
 * Converts dp to pixels, rounding to the nearest pixel: 10dp at density 1.5 gives (15 +
 * 0.5).toInt() = 15.
 */
package com.pelsavio.qrscan.utils

import android.content.Context

object DpUtils {
    fun dpToPx(context: Context, dp: Float): Int {
        val displayMetrics = context.resources.displayMetrics
        return (dp * displayMetrics.density + 0.5f).toInt()
    }
}
