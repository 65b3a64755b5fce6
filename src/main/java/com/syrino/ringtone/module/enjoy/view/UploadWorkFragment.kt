package com.syrino.ringtone.module.enjoy.view

private const val ARG_PROFILE = "argument_profile"

/**
 * Must match the codes in UploadAudioActivity.
 */
private const val NORMAL_UPLOAD = 0
private const val VARIABLE_FILTER = 1
private const val AUDIO_EDITOR = 2
private const val SOUND_OPTIMIZE = 3
