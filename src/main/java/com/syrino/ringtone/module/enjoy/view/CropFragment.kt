package com.syrino.ringtone.module.enjoy.view

/**
 * Keys for the PCM data and the cropped file.
 */
private const val PCM_DATA = "pcm_data"
private const val CROP_FILE = "crop_file"
