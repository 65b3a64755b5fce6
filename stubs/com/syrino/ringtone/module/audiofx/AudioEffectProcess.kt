// Stand-in for the app's native library libAudioEffectProcess (not available): three compressed bands and an echo, as ffmpeg filters.
package com.syrino.ringtone.module.audiofx

import android.media.MediaPlayer
import com.arthenica.mobileffmpeg.FFmpeg
import java.io.File

object AudioEffectProcess {
    private var source: String? = null
    private var player: MediaPlayer? = null
    private var preview: File? = null
    private var previewFilter: String? = null
    private var decoderInput: String? = null
    private var decoderOutput: String? = null

    private var enabled = false
    private var low = 0f
    private var high = 0f
    private var bandFrequency = 0f
    private var bandOctaves = 0f
    private val attack = FloatArray(4)
    private val threshold = FloatArray(4)
    private val release = FloatArray(4)
    private val gain = FloatArray(4)
    private var mix = 0f

    fun startAudio(samplerate: Int, buffersize: Int) {}

    @Synchronized
    fun openFile(path: String, offset: Int, length: Int) {
        source = path
    }

    /** Plays the source with the current effect from where it was paused, or from the start once it has ended. */
    @Synchronized
    fun togglePlayback() {
        val current = player
        if (current != null && current.isPlaying) {
            current.pause()
        } else {
            play(current?.takeIf { it.currentPosition < it.duration }?.currentPosition ?: 0)
        }
    }

    @Synchronized
    fun cleanup() {
        player?.release()
        player = null
        preview?.delete()
        preview = null
        source = null
    }

    fun onForeground() {}

    @Synchronized
    fun onBackground() {
        player?.takeIf { it.isPlaying }?.pause()
    }

    fun initDecoder(filePath: String, output: String): Boolean {
        decoderInput = filePath
        decoderOutput = output
        return File(filePath).exists()
    }

    fun decodeAudio(): Boolean {
        return render(decoderInput ?: return false, decoderOutput ?: return false)
    }

    fun openAudioEffect() {
        enabled = true
    }

    fun closeAudioEffect() {
        enabled = false
        effectChanged()
    }

    fun switchEffectType(effectType: Int) {}

    fun setLowParameters(frequency: Float) {
        low = frequency
    }

    fun setHighParameters(frequency: Float) {
        high = frequency
    }

    fun setBandParameters(frequency: Float, octaves: Float) {
        bandFrequency = frequency
        bandOctaves = octaves
    }

    fun setAttackDuration(attackSec: Float, type: Int) {
        attack[type] = attackSec
    }

    fun setThreshold(thresholdDb: Float, type: Int) {
        threshold[type] = thresholdDb
    }

    fun setReleaseDuration(releaseSec: Float, type: Int) {
        release[type] = releaseSec
    }

    fun setMasterGain(outputGainDb: Float, type: Int) {
        gain[type] = outputGainDb
    }

    /** The last call of every preset: a playing preview takes the new effect at once. */
    fun setMix(mix: Float) {
        this.mix = mix
        effectChanged()
    }

    @Synchronized
    private fun effectChanged() {
        player?.takeIf { it.isPlaying && filter() != previewFilter }?.let { play(it.currentPosition) }
    }

    private fun play(position: Int) {
        val path = source ?: return
        val file = File.createTempFile("effect_preview", ".wav")
        if (!render(path, file.path)) {
            file.delete()
            return
        }
        player?.release()
        preview?.delete()
        preview = file
        previewFilter = filter()
        player = MediaPlayer().apply {
            setDataSource(file.path)
            prepare()
            seekTo(position)
            start()
        }
    }

    private fun render(input: String, output: String): Boolean {
        val filter = filter() ?: return FFmpeg.execute(arrayOf("-y", "-i", input, output)) == 0
        return FFmpeg.execute(arrayOf("-y", "-i", input, "-filter_complex", filter, output)) == 0
    }

    /** Low, band and high parts (types 1, 2, 3) each compressed and amplified, mixed again, then the echo; null when closed. */
    private fun filter(): String? {
        if (!enabled) return null
        fun band(i: Int) = "acompressor=threshold=${Math.pow(10.0, threshold[i] / 20.0)}:attack=${attack[i] * 1000}" +
            ":release=${release[i] * 1000},volume=${gain[i]}dB"
        return "asplit=3[l][m][h];[l]lowpass=f=$low,${band(1)}[l1];" +
            "[m]bandpass=f=$bandFrequency:width_type=o:width=$bandOctaves,${band(2)}[m1];" +
            "[h]highpass=f=$high,${band(3)}[h1];[l1][m1][h1]amix=inputs=3,volume=3,aecho=0.8:0.9:60|120:$mix|${mix / 2}"
    }
}
