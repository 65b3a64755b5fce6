/*
 * Converts between epoch seconds and text: it reads the current instant, parses fixed-pattern UTC
 * strings and renders minute-second durations through string resources. The duration formatters
 * split seconds into whole minutes and a remainder, then pass both to the resource format strings
 * as arguments.
 */
package com.syrino.ringtone.utils

import android.content.Context
import com.syrino.ringtone.R
import java.util.Locale
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.format.DateTimeFormatter

class TimeUtils {
    companion object {

        fun getNowEpochSecond(): Long = Instant.now().epochSecond

        /**
         * 将 UTC 时间（字符串）转换成时间戳
         * @param utc UTC 时间的字符串
         * @return 返回 秒 为单位的时间戳
         */
        fun getEpochSecondFromUTC(utc: String): Long {
            // The trailing Z is a quoted literal in the pattern, so the zone comes only from
            // withZone. Input must match the pattern exactly, or parsing throws.
            val dateTimeFormatter = DateTimeFormatter.ofPattern(
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                Locale.US
            ).withZone(ZoneId.of("UTC"))
            return dateTimeFormatter.parse(utc, Instant.FROM).epochSecond
        }

        /**
         * 将传输的时间秒，格式化成指定字符串
         */
        fun formatSeconds(
            context: Context,
            seconds: Long,
            isTotal: Boolean = false
        ): String {
            val minutes = seconds / 60
            val leftSeconds = seconds - 60 * minutes
            // Zero or negative input falls back to the plain format with 0 and 0, even when
            // isTotal is set. For 125, the arguments are 2 and 5.
            return if (seconds > 0) {
                if (isTotal) {
                    context.getString(R.string.play_ctrl_duration_total_format)
                        .format(minutes, leftSeconds)
                } else {
                    context.getString(R.string.play_ctrl_duration_format)
                        .format(minutes, leftSeconds)
                }
            } else {
                context.getString(R.string.play_ctrl_duration_format)
                    .format(0, 0)
            }
        }

        /**
         * 将传输的时间秒，格式化成指定字符串
         */
        fun formatTotalSeconds(
            context: Context,
            currentSeconds: Long,
            seconds: Long
        ): String {
            // Both values get the same minute split without a sign check. This gives four
            // arguments: current minutes and seconds, then total minutes and seconds.
            val currentMinutes = currentSeconds / 60
            val currentLeftSeconds = currentSeconds - 60 * currentMinutes
            val minutes = seconds / 60
            val leftSeconds = seconds - 60 * minutes
            return context.getString(R.string.play_ctrl_duration_total_format_with_line)
                .format(currentMinutes, currentLeftSeconds, minutes, leftSeconds)
        }

    }
}
