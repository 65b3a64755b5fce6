package com.syrino.ringtone.module.enjoy.viewmodel

import android.media.AudioFormat
import android.media.MediaRecorder

const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
const val TRACK_CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO
/**
 * 44100 Hz mono 16-bit PCM gives 88200 bytes per second.
 */
const val SAMPLE_IN_RATE = 44100
const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
const val AUDIO_SOURCE = MediaRecorder.AudioSource.MIC
