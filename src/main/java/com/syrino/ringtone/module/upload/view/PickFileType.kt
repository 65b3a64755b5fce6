/*
 * Names the two file kinds a picker page can show, each with an int code; fromInt returns null for
 * unknown codes.
 */
package com.syrino.ringtone.module.upload.view

import java.io.Serializable

enum class PickFileType(val type: Int): Serializable {
    AUDIO(0),
    VIDEO(1);

    companion object {
        private val map = values().associateBy(PickFileType::type)
        fun fromInt(type: Int) = map[type]
    }
}
