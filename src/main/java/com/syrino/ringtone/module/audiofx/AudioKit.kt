/*
 * Wraps the effect engine's calls in named presets. Each preset except effectOrigin opens the
 * effect and sets low, band and high frequency parameters. It then gives each of type indices 1, 2
 * and 3 an attack, threshold, release and master gain, and ends with a mix level. effectOrigin
 * only closes the effect. Every opening preset makes the same full set of calls, so applying one
 * overwrites each value the previous preset set through this class.
 */
package com.syrino.ringtone.module.audiofx

/**
 * Thin wrapper over the effect engine's calls. setDry and setWet stay native and are unused.
 */
class AudioKit {
    private fun openAudioEffect() = AudioEffectProcess.openAudioEffect()
    private fun switchEffectType(effectType: Int) = AudioEffectProcess.switchEffectType(effectType)
    private fun closeAudioEffect() = AudioEffectProcess.closeAudioEffect()

    private external fun setDry(dry: Float)
    private external fun setWet(wet: Float)

    private fun setLowParameters(threshold: Float) = AudioEffectProcess.setLowParameters(threshold)
    private fun setHighParameters(threshold: Float) = AudioEffectProcess.setHighParameters(threshold)
    private fun setBandParameters(threshold: Float, bandwidth: Float) = AudioEffectProcess.setBandParameters(threshold, bandwidth)

    private fun setAttackDuration(attackSec: Float, type: Int) = AudioEffectProcess.setAttackDuration(attackSec, type)
    private fun setThreshold(thresholdDb: Float, type: Int) = AudioEffectProcess.setThreshold(thresholdDb, type)
    private fun setReleaseDuration(releaseSec: Float, type: Int) = AudioEffectProcess.setReleaseDuration(releaseSec, type)
    private fun setMasterGain(outputGainDb: Float, type: Int) = AudioEffectProcess.setMasterGain(outputGainDb, type)

    private fun setMix(mix: Float) = AudioEffectProcess.setMix(mix)

    /**
     * Converts a bandwidth in Hz around a center into octaves as log2(high/low), with edges at
     * center ± bandWidth/2. For 1600 and 3000 the edges are 100 and 3100 Hz, giving log2(31) ≈
     * 4.95. bandWidth must stay below twice the center: at exactly twice, low is 0 and the result
     * is infinite; above that, low is negative and the result is NaN.
     */
    fun bandWidthToOctaveWidth(centerFrequency: Float, bandWidth: Float): Float {
        val lowFrequency = centerFrequency - bandWidth / 2
        val highFrequency = centerFrequency + bandWidth / 2
        return Math.log((highFrequency / lowFrequency).toDouble()).toFloat() / Math.log(2.0).toFloat()
    }

    // 原声
    fun effectOrigin() {
        // Returns to unprocessed sound by closing the effect rather than loading neutral
        // parameters; the next preset reopens it.
        closeAudioEffect()
    }

    // 明亮
    fun effectBright() {
        openAudioEffect()
        setLowParameters(200f)
        setBandParameters(1600f, bandWidthToOctaveWidth(1600f, 3000f))
        setHighParameters(3000f)
        setAttackDuration(0.02f, 1)
        // Thresholds and gains are written as sums. Here type 1 gets -15 dB, and the master gains
        // below resolve to 2, -1 and 2 dB for types 1 to 3.
        setThreshold(-20.0f + 5.0f, 1)
        setReleaseDuration(0.25f, 1)
        setMasterGain(6.0f - 4.0f, 1)
        setAttackDuration(0.02f, 2)
        setThreshold(-20.0f, 2)
        setReleaseDuration(0.25f, 2)
        setMasterGain(-5.0f + 4.0f, 2)
        setAttackDuration(0.02f, 3)
        setThreshold(-20f, 3)
        setReleaseDuration(0.25f, 3)
        setMasterGain(1.0f + 1.0f, 3)
        // effectDeep, effectSoft and effectPowerful also use 0.2. effectEcho uses 0.6, the bright,
        // deep and sweet vocal presets 0.3, and effectPhoneVocal 0.15.
        setMix(0.2f)
    }

    // 深沉
    fun effectDeep() {
        openAudioEffect()
        setLowParameters(500f)
        setBandParameters(1600f, bandWidthToOctaveWidth(1600f, 3000f))
        setHighParameters(8000f)
        setAttackDuration(0.02f, 1)
        setThreshold(-20.0f + 2.0f, 1)
        setReleaseDuration(0.25f, 1)
        // Type 1 gain resolves to 7 dB and type 3 to -7 dB, the widest spread among the EQ
        // presets.
        setMasterGain(6.0f + 1.0f, 1)
        setAttackDuration(0.02f, 2)
        setThreshold(-15.0f, 2)
        setReleaseDuration(0.25f, 2)
        setMasterGain(-5.0f + 4.0f, 2)
        setAttackDuration(0.02f, 3)
        setThreshold(-10.0f, 3)
        setReleaseDuration(0.25f, 3)
        setMasterGain(-5.0f - 2.0f, 3)
        setMix(0.2f)
    }

    // 回声
    fun effectEcho() {
        // Matches effectSoft except for four values: high frequency 9000 instead of 10000, type 2
        // gain 0 instead of 5 dB, type 3 gain -1 instead of -5 dB, and mix 0.6 instead of 0.2.
        openAudioEffect()
        setLowParameters(200f)
        setBandParameters(1600f, bandWidthToOctaveWidth(1600f, 3000f))
        setHighParameters(9000f)
        setAttackDuration(0.02f, 1)
        setThreshold(-20.0f + 5.0f, 1)
        setReleaseDuration(0.25f, 1)
        setMasterGain(-5.0f + 5.0f, 1)
        setAttackDuration(0.02f, 2)
        setThreshold(-20.0f + 5.0f, 2)
        setReleaseDuration(0.25f, 2)
        setMasterGain(-5.0f + 5.0f, 2)
        setAttackDuration(0.02f, 3)
        setThreshold(-10.0f, 3)
        setReleaseDuration(0.25f, 3)
        setMasterGain(-5.0f + 4.0f, 3)
        setMix(0.6f)
    }

    // 柔软
    fun effectSoft() {
        openAudioEffect()
        setLowParameters(200f)
        setBandParameters(1600f, bandWidthToOctaveWidth(1600f, 3000f))
        setHighParameters(10000f)
        setAttackDuration(0.02f, 1)
        setThreshold(-20.0f + 5.0f, 1)
        setReleaseDuration(0.25f, 1)
        setMasterGain(-5.0f + 5.0f, 1)
        setAttackDuration(0.02f, 2)
        setThreshold(-20.0f + 5.0f, 2)
        setReleaseDuration(0.25f, 2)
        setMasterGain(0.0f + 5.0f, 2)
        setAttackDuration(0.02f, 3)
        setThreshold(-10.0f, 3)
        setReleaseDuration(0.25f, 3)
        setMasterGain(-5.0f, 3)
        setMix(0.2f)
    }

    // 力量
    fun effectPowerful() {
        openAudioEffect()
        setLowParameters(200f)
        // A 2600 Hz band around 1600 gives edges 300 and 2900 Hz, about 3.27 octaves.
        setBandParameters(1600f, bandWidthToOctaveWidth(1600f, 2600f))
        setHighParameters(3000f)
        setAttackDuration(0.02f, 1)
        setThreshold(-20.0f + 5.0f, 1)
        setReleaseDuration(0.25f, 1)
        // Type 1 gain resolves to 5 dB; types 2 and 3 both resolve to -2 dB.
        setMasterGain(-5.0f + 10.0f, 1)
        setAttackDuration(0.02f, 2)
        setThreshold(-20.0f + 5.0f, 2)
        setReleaseDuration(0.25f, 2)
        setMasterGain(-5.0f + 3.0f, 2)
        setAttackDuration(0.02f, 3)
        setThreshold(-20f, 3)
        setReleaseDuration(0.25f, 3)
        setMasterGain(-5.0f + 3f, 3)
        setMix(0.2f)
    }

    // 明亮人声
    fun effectBrightVocal() {
        openAudioEffect()
        setLowParameters(1000f)
        // A 2600 Hz band around 3000 gives edges 1700 and 4300 Hz, about 1.34 octaves.
        setBandParameters(3000f, bandWidthToOctaveWidth(3000f, 2600f))
        setHighParameters(5000f)
        setAttackDuration(0.02f, 1)
        setThreshold(-20.0f + 5.0f, 1)
        setReleaseDuration(0.25f, 1)
        setMasterGain(-5.0f, 1)
        setAttackDuration(0.02f, 2)
        setThreshold(-20.0f, 2)
        setReleaseDuration(0.25f, 2)
        setMasterGain(-5.0f + 10.0f, 2)
        setAttackDuration(0.02f, 3)
        setThreshold(-20f, 3)
        setReleaseDuration(0.25f, 3)
        setMasterGain(1.0f + 1.0f, 3)
        setMix(0.3f)
    }

    // 深沉人声
    fun effectDeepVocal() {
        openAudioEffect()
        setLowParameters(300f)
        setBandParameters(1600f, bandWidthToOctaveWidth(1600f, 3000f))
        setHighParameters(3000f)
        setAttackDuration(0.02f, 1)
        setThreshold(-20.0f + 5.0f, 1)
        setReleaseDuration(0.25f, 1)
        setMasterGain(-5.0f + 6.0f, 1)
        setAttackDuration(0.02f, 2)
        setThreshold(-20f, 2)
        setReleaseDuration(0.25f, 2)
        setMasterGain(-5.0f + 4.0f, 2)
        setAttackDuration(0.02f, 3)
        setThreshold(-20.0f, 3)
        setReleaseDuration(0.25f, 3)
        setMasterGain(-5.0f + 5.0f, 3)
        setMix(0.3f)
    }

    // 甜美人声
    fun effectSweetVocal() {
        openAudioEffect()
        setLowParameters(500f)
        // Edges of 500 and 3500 Hz give a ratio of 7, about 2.81 octaves.
        setBandParameters(2000f, bandWidthToOctaveWidth(2000f, 3000f))
        setHighParameters(4000f)
        setAttackDuration(0.02f, 1)
        setThreshold(-20.0f + 5.0f, 1)
        setReleaseDuration(0.25f, 1)
        setMasterGain(-5.0f + 6.0f, 1)
        setAttackDuration(0.02f, 2)
        setThreshold(-20f, 2)
        setReleaseDuration(0.25f, 2)
        setMasterGain(-5.0f + 4.0f, 2)
        setAttackDuration(0.02f, 3)
        setThreshold(-20.0f, 3)
        setReleaseDuration(0.25f, 3)
        setMasterGain(+1.0f + 5.0f, 3)
        setMix(0.3f)
    }

    // 电话音
    fun effectPhoneVocal() {
        openAudioEffect()
        setLowParameters(3000f)
        // A 2000 Hz band around 3000 gives edges 2000 and 4000 Hz, exactly 1 octave.
        setBandParameters(3000f, bandWidthToOctaveWidth(3000f, 2000f))
        setHighParameters(5000f)
        setAttackDuration(0.02f, 1)
        setThreshold(-35.0f, 1)
        setReleaseDuration(0.25f, 1)
        // Types 1 and 3 share a -35 dB threshold and a -50 dB gain; type 2 alone gets a positive
        // gain of 5 dB.
        setMasterGain(-45.0f - 5.0f, 1)

        setAttackDuration(0.02f, 2)
        setThreshold(-20f, 2)
        setReleaseDuration(0.25f, 2)
        setMasterGain(0.0f + 5.0f, 2)

        setAttackDuration(0.02f, 3)
        setThreshold(-35.0f, 3)
        setReleaseDuration(0.25f, 3)
        setMasterGain(-45.0f - 5.0f, 3)
        setMix(0.15f)
    }

    /**
     * Passes the type straight to the engine. AudioEffectViewModel.setEffectMode calls this with 1
     * or 2 before applying a preset.
     */
    fun switchType(effectType: Int) {
        switchEffectType(effectType)
    }

}
