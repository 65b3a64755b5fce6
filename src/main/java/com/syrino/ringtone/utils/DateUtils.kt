/*
 * Small helpers that read today's date from the device clock and format it using the default
 * locale and time zone.
 */
package com.syrino.ringtone.utils

import android.text.format.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object DateUtils {

    fun getFormatDate(): String {
        // DateFormat.format returns a CharSequence, which is cast to String. The weekday name
        // follows the default locale.
        return DateFormat.format("MM.dd EEE", Date()) as String
    }

    fun getCurrentZeroDate(): Date {
        val calendar = Calendar.getInstance()
        // Sets hour, minute, second and millisecond to zero in the default time zone.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    fun getCurrentDateString(): String {
        val calendar = Calendar.getInstance()
        // Uses the default date style and locale, so the text differs between devices.
        return SimpleDateFormat.getDateInstance().format(calendar.time)
    }

    /**
     * Always returns two digits. For example, day 7 becomes "07" and day 15 stays "15".
     */
    fun getDayOfMouth(): String {
        val calendar = Calendar.getInstance()
        val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
        return if (dayOfMonth < 10) {
            "0$dayOfMonth"
        } else {
            "$dayOfMonth"
        }
    }
}
