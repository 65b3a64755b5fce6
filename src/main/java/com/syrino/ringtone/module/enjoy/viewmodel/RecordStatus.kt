package com.syrino.ringtone.module.enjoy.viewmodel

/**
 * Recording outcome; NONE is a state apart from SUCCESS and ERROR.
 */
enum class RecordStatus {
    SUCCESS, ERROR, NONE
}
