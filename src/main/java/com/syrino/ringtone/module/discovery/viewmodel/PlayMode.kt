/*
 * Playback modes keyed by integer; fromInt returns null for unmapped values.
 */
package com.syrino.ringtone.module.discovery.viewmodel

enum class PlayMode(val mode: Int) {
    REPEAT(0),
    REPEAT_ONE(1),
    SHUFFLE(2);

    companion object {
        private val map = values().associateBy(PlayMode::mode)
        fun fromInt(type: Int) = map[type]
    }
}
