/*
 * Top-level integer mode codes; EnjoyFragment passes AUDIO_EDITOR and SOUND_OPTIMIZE to
 * UploadAudioActivity.
 */
@file:JvmName("EnjoyFragmentKt")

package com.syrino.ringtone.module.enjoy

const val NORMAL_UPLOAD = 0
const val VARIABLE_FILTER = 1
const val AUDIO_EDITOR = 2
const val SOUND_OPTIMIZE = 3
