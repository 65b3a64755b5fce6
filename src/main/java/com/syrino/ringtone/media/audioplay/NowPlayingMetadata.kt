/*
 * Companion helpers turn millisecond positions into display text by splitting them into whole
 * minutes and seconds (one also gives hours) and filling format strings read through the given
 * Context. Each conversion floors to whole seconds first, so sub-second parts are dropped unless a
 * tenths digit is asked for. The class holds no state, and each helper can be called on its own.
 */
package com.syrino.ringtone.media.audioplay

import android.content.Context
import com.syrino.ringtone.R
import kotlin.math.floor

data class NowPlayingMetadata(val id: String, val title: String?, val subtitle: String?, val duration: Long) {

    /**
     * Each helper repeats the same split. For example, 125700 ms becomes 125 s, which is 2 minutes
     * and 5 seconds.
     */
    companion object {

        /**
         *  ms -> minutes and seconds, or the "unknown" text when position <= 0
         */
        fun timestampToMSS(context: Context, position: Long, isTotal: Boolean = false): String {
            // The Long is divided as a Double and floored before the Int conversion, so 125700
            // gives 125 and 999 gives 0.
            val totalSeconds = floor(position / 1E3).toInt()
            val minutes = totalSeconds / 60
            // For non-negative input this equals totalSeconds % 60. For example, 125 - 2*60 = 5.
            val remainingSeconds = totalSeconds - (minutes * 60)
            // The zero-or-negative check comes before the isTotal choice, so a total of 0 ms also
            // shows the unknown text.
            return if (position <= 0) {
                context.getString(R.string.play_ctrl_duration_unknown)
            } else if (isTotal) {
                context.getString(R.string.play_ctrl_duration_total_format).format(minutes, remainingSeconds)
            } else {
                context.getString(R.string.play_ctrl_duration_format).format(minutes, remainingSeconds)
            }
        }


        /**
         *  ms -> minutes and seconds, zero when position <= 0
         */
        fun timestampToMSSWithDefaultZero(context: Context, position: Long, isTotal: Boolean = false): String {
            val totalSeconds = floor(position / 1E3).toInt()
            val minutes = totalSeconds / 60
            val remainingSeconds = totalSeconds - (minutes * 60)
            // At exactly 0 ms both values are 0, so this case formats as zero minutes and zero
            // seconds rather than the unknown text.
            return if (position <= 0) {
                context.getString(R.string.crop_play_duration_format).format(minutes, remainingSeconds)
            } else if (isTotal) {
                context.getString(R.string.play_ctrl_duration_total_format).format(minutes, remainingSeconds)
            } else {
                context.getString(R.string.crop_play_duration_format).format(minutes, remainingSeconds)
            }
        }


        //滤镜
        fun timestampToMSSWithDefaultZeroAndDecimal(context: Context, position: Long, decimal: Int = -1): String {
            val totalSeconds = floor(position / 1E3).toInt()
            val minutes = totalSeconds / 60
            val remainingSeconds = totalSeconds - (minutes * 60)
            // This shadows the parameter so the -1 default can be replaced by a computed value.
            var decimal = decimal
            if (decimal == -1) {
                // This takes the tenths digit of the leftover milliseconds. For example, 125700 -
                // 125000 = 700, and 700/100 = 7.
                decimal = (position - totalSeconds * 1000).div(100).toInt()
            }
            return context.getString(R.string.filter_control_exactly_duration_format).format(minutes, remainingSeconds, decimal)
        }

        /**
         *  ms -> hours, minutes and seconds
         */
        fun timestampToMSSWithDefaultZeroAndDecimalTwo(context: Context, position: Long, decimal: Int = -1): String {
            val totalSeconds = floor(position / 1E3).toInt()
            val minutes = totalSeconds / 60
            // The hours come from the whole minutes. For example, 3725000 ms gives 3725 s, which
            // is 62 minutes and therefore hour 1.
            val hour = minutes / 60
            val remainingSeconds = totalSeconds - (minutes * 60)
            // The minutes are reduced to within the hour, so 62 - 60 = 2, and the output is 1, 2
            // and 5 seconds.
            return context.getString(R.string.filter_control_exactly_duration_two_format).format(hour, minutes - hour * 60, remainingSeconds)

        }
        /**
         *  ms -> minutes and seconds, followed by the given exact value
         */
        fun timestampToMSSWithDefaultZeroExactly(context: Context, position: Long, exact: Long = 0, isTotal: Boolean = false): String {
            val totalSeconds = floor(position / 1E3).toInt()
            val minutes = totalSeconds / 60
            val remainingSeconds = totalSeconds - (minutes * 60)
            return context.getString(R.string.crop_play_duration_format).format(minutes, remainingSeconds, exact)
        }

        /**
         *  ms->(00:00/00:00)
         */
        fun timestampToMSS(context: Context, currentPosition: Long, totalDuration: Long): String {

            // The current and total values are split the same way, each floored to whole seconds
            // on its own.
            val currentTotalSeconds = floor(currentPosition / 1E3).toInt()
            val currentMinutes = currentTotalSeconds / 60
            val currentRemainingSeconds = currentTotalSeconds - (currentMinutes * 60)

            val totalSeconds = floor(totalDuration / 1E3).toInt()
            val totalMinutes = totalSeconds / 60
            val totalRemainingSeconds = totalSeconds - (totalMinutes * 60)
            return context.getString(R.string.play_ctrl_duration_total_format_with_line).format(currentMinutes, currentRemainingSeconds, totalMinutes, totalRemainingSeconds)
        }

        fun timestampToSeconds(position: Long): Int {
            // This returns only whole seconds, truncated down. For example, 1999 ms gives 1.
            return floor(position / 1E3).toInt()
        }
    }
}
