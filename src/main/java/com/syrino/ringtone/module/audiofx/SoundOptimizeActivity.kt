package com.syrino.ringtone.module.audiofx

/**
 * Group ids stored in the fragment arguments and passed to setEffectMode.
 */
const val EQ_REVERB = 1
const val VOCAL_BEAUTIFICATION = 2
