package com.syrino.ringtone.module.filter.view

import com.arthenica.mobileffmpeg.FFprobe

/**
 * Runs FFprobe on the path and returns only its media properties, as text.
 */
fun getMediaInfo(path: String): String {
    val mediaInfo = FFprobe.getMediaInformation(path)
        ?: return "Unable to read media information for $path"
    return mediaInfo.mediaProperties?.toString() ?: "No media properties for $path"
}

/**
 * AddFilterFragment's member getMediaInfo shadows the function above, so it reads through these.
 */
fun readMediaInfo(path: String): String = getMediaInfo(path)

/**
 * The duration in seconds, as FFprobe gives it, e.g. "12.345000".
 */
fun readMediaDuration(path: String): String = FFprobe.getMediaInformation(path).mediaProperties.getString("duration")
