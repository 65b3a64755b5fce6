/*
 * Holds the effect screen's state as LiveData: checked positions for two effect lists, a playing
 * flag and an auto-play flag. It also applies a chosen effect to an AudioKit. setEffectMode
 * records the type and mode, switches the kit to that type, then runs the preset whose constant
 * matches the mode; currentEffect reads the recorded pair back. Setters assign LiveData.value, so
 * they must be called on the main thread.
 */
package com.syrino.ringtone.module.audiofx

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * EFFECT_EQ_ORIGIN and EFFECT_EQ_BRIGHT hold the same strings as EFFECT_VOCAL_ORIGIN and
 * EFFECT_VOCAL_BRIGHT. They never clash, because setEffectMode matches the mode only inside the
 * branch for its type.
 */
const val EFFECT_EQ_ORIGIN = "原声"
const val EFFECT_EQ_POWERFUL = "力量"
const val EFFECT_EQ_ECHO = "回声"
const val EFFECT_EQ_BRIGHT = "明亮"
const val EFFECT_EQ_SOFT = "柔软"
const val EFFECT_EQ_DEEP = "深沉"

const val EFFECT_VOCAL_ORIGIN = "原声"
const val EFFECT_VOCAL_LOW = "低沉"
const val EFFECT_VOCAL_BRIGHT = "明亮"
const val EFFECT_VOCAL_SWEET = "甜美"
const val EFFECT_VOCAL_PHONE = "电话音"

class AudioEffectViewModel : ViewModel() {
    /**
     * -1 and null mean no effect has been set yet; setEffectMode assigns both together.
     */
    private var currentEffectType: Int = -1
    private var currentEffectMode: String? = null

    // 殿堂效果
    private val _reverbCheckedPosition = MutableLiveData<Int>()
    private var reverbCheckedPosition: LiveData<Int> = _reverbCheckedPosition
    fun reverbCheckedPosition(): LiveData<Int> {
        return reverbCheckedPosition
    }

    fun setreverbCheckedPosition(position: Int) {
        _reverbCheckedPosition.value = position
    }

    // 变声效果
    private val _vocalCheckedPosition = MutableLiveData<Int>()
    private var vocalCheckedPosition: LiveData<Int> = _vocalCheckedPosition
    fun vocalCheckedPosition(): LiveData<Int> {
        return vocalCheckedPosition
    }

    fun setVocalCheckedPosition(position: Int) {
        _vocalCheckedPosition.value = position
    }

    // player state
    private val _isPlaying: MutableLiveData<Boolean> = MutableLiveData(false)
    private val isPlaying: LiveData<Boolean> = _isPlaying
    fun getCurrentPlayingState() = isPlaying
    fun setCurrentPlayingState(isPlaying: Boolean) {
        _isPlaying.value = isPlaying
    }

    // autoPlay
    private val _autoPlay: MutableLiveData<Boolean> = MutableLiveData(false)
    private val autoPlay: LiveData<Boolean> = _autoPlay
    fun getAutoPlay() = autoPlay
    fun setAutoPlay(autoPlay: Boolean) {
        _autoPlay.value = autoPlay
    }

    /**
     * Type 1 selects the EQ presets and type 2 the vocal presets; for example (2,
     * EFFECT_VOCAL_LOW) calls switchType(2), then effectDeepVocal. Any other type is still
     * recorded but leaves audioKit untouched. An unmatched mode under type 1 or 2 switches the
     * type without applying a preset.
     */
    fun setEffectMode(effectType: Int, effectMode: String, audioKit: AudioKit) {
        currentEffectType = effectType
        currentEffectMode = effectMode

        when (effectType) {
            1 -> {
                audioKit.switchType(1)
                when (effectMode) {
                    EFFECT_EQ_ORIGIN -> {
                        audioKit.effectOrigin()
                    }
                    EFFECT_EQ_POWERFUL -> {
                        audioKit.effectPowerful()
                    }
                    EFFECT_EQ_ECHO -> {
                        audioKit.effectEcho()
                    }
                    EFFECT_EQ_BRIGHT -> {
                        audioKit.effectBright()
                    }
                    EFFECT_EQ_SOFT -> {
                        audioKit.effectSoft()
                    }
                    EFFECT_EQ_DEEP -> {
                        audioKit.effectDeep()
                    }
                    else -> {}
                }
            }

            2 -> {
                audioKit.switchType(2)
                when (effectMode) {
                    EFFECT_VOCAL_ORIGIN -> {
                        audioKit.effectOrigin()
                    }
                    EFFECT_VOCAL_LOW -> {
                        audioKit.effectDeepVocal()
                    }
                    EFFECT_VOCAL_BRIGHT -> {
                        audioKit.effectBrightVocal()
                    }
                    EFFECT_VOCAL_SWEET -> {
                        audioKit.effectSweetVocal()
                    }
                    EFFECT_VOCAL_PHONE -> {
                        audioKit.effectPhoneVocal()
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Returns null only before any setEffectMode call. After one, it returns the last type and
     * mode, such as Pair(1, EFFECT_EQ_ECHO).
     */
    val currentEffect: Pair<Int, String>? get() {
        if (currentEffectType == -1 && currentEffectMode == null) {
            return null
        }

        return Pair(currentEffectType, currentEffectMode!!)
    }
}
