package com.syrino.ringtone.module.enjoy.viewmodel

/**
 * Three playback states; there is no separate idle or error value.
 */
enum class PlayStatus {
    PLAYING, PAUSE, STOP
}
