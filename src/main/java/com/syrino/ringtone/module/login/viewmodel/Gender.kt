package com.syrino.ringtone.module.login.viewmodel

/**
 * value is what the gender form field sends.
 */
enum class Gender(val value: String) {
    MALE("male"),
    FEMALE("female")
}
