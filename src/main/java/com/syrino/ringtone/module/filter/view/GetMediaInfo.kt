package com.syrino.ringtone.module.filter.view

import com.arthenica.mobileffmpeg.FFprobe

/**
 * Runs FFprobe on the path and returns only its media properties, as text.
 */
fun getMediaInfo(path: String): String {
    val mediaInfo = FFprobe.getMediaInformation(path)
    return mediaInfo.mediaProperties.toString()
}
