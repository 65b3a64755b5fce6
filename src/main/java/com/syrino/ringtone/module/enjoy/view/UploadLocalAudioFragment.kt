package com.syrino.ringtone.module.enjoy.view

const val ADD_FILTER = "add_filter"
const val SELECTION_TYPE = "selection_type"
const val SINGLE_SELECTION = 1
const val MULTIPLE_SELECTION = 2
/**
 * Decimal megabytes: 20,000,000 bytes, less than 20 MiB (20,971,520).
 */
const val MAX_FILE_SIZE = 20 * 1000 * 1000 //20M

private const val NORMAL_UPLOAD = 0
private const val VARIABLE_FILTER = 1
private const val AUDIO_EDITOR = 2
private const val SOUND_OPTIMIZE = 3
const val SHOULD_ADD_FILTER = true
