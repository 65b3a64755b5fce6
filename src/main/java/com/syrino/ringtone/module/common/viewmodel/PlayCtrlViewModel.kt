package com.syrino.ringtone.module.common.viewmodel

/**
 * Playback position updates are spaced one second (1000 ms) apart.
 */
private const val POSITION_UPDATE_INTERVAL_MILLIS = 1000L
