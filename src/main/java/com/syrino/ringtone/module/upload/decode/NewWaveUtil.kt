package com.syrino.ringtone.module.upload.decode

import android.content.res.Resources

/**
 * Turns a SoundFile's frame gains into wave bar levels from 0 to MAX_LEVEL, one bar per
 * BAR_STEP_PX of screen width, so the whole file fits across the screen.
 */
class NewWaveUtil {
    fun computeDoublesForAllZoomLevels(soundFile: SoundFile?): IntArray {
        val gains = soundFile?.mFrameGains ?: return IntArray(0)
        val numFrames = gains.size
        if (numFrames == 0) return IntArray(0)
        // Each gain is averaged with its neighbours, as a waveform editor does.
        val smoothed = DoubleArray(numFrames) { i ->
            val from = maxOf(0, i - 1)
            val to = minOf(numFrames - 1, i + 1)
            (from..to).sumOf { gains[it].toDouble() } / (to - from + 1)
        }
        // The quietest 5% and loudest 1% are cut off, so a few peaks don't flatten the rest.
        val sorted = smoothed.sorted()
        val minGain = sorted[(numFrames * 0.05).toInt()]
        val maxGain = sorted[minOf(numFrames - 1, (numFrames * 0.99).toInt())]
        val range = if (maxGain - minGain > 0) maxGain - minGain else 1.0
        val bars = maxOf(1, Resources.getSystem().displayMetrics.widthPixels / BAR_STEP_PX)
        return IntArray(bars) { bar ->
            val from = (bar.toLong() * numFrames / bars).toInt()
            val to = maxOf(from + 1, ((bar + 1).toLong() * numFrames / bars).toInt())
            val value = ((smoothed.copyOfRange(from, minOf(to, numFrames)).average() - minGain) / range).coerceIn(0.0, 1.0)
            (value * value * MAX_LEVEL).toInt()
        }
    }

    companion object {
        const val BAR_STEP_PX = 15
        const val MAX_LEVEL = 10
    }
}
