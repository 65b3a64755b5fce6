/*
 * Extension strings for M4A audio and MP4 video, plus argument keys, all private to this file.
 */
package com.syrino.ringtone.module.extract.view

private const val MEDIA_AUDIO_M4A = "m4a"

private const val MEDIA_VIDEO_MP4 = "mp4"

private const val ONLINE_EXTRACT_EXT_DOWNLOAD = "online_extract_ext_download"

private const val ONLINE_EXTRACT_EXT_FILENAME = "online_extract_ext_filename"

private const val ONLINE_EXTRACT_EXT_LINK = "online_extract_ext_link"
