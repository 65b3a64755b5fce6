/*
 * Formats a count for display, scaled to one decimal with a "W" or "K" suffix.
 */
package com.syrino.ringtone.utils

import java.text.DecimalFormat

object NumberUtils {
    fun getFormatHeatString(number: Long) : String {
         // For example, 15300 gives 1.5W, 2500 gives 2.5K and 999 stays 999.
         return when {
             number>=10000 -> {
                 DecimalFormat("#0.0").format(number/10000.0f) + "W"
             }
             number>=1000 -> {
                 DecimalFormat("#0.0").format(number/1000.0f) + "K"
             }
             else -> {
                 number.toString()
             }
         }
    }
}
