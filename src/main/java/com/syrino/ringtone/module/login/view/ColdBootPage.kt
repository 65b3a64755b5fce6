/*
 * Serializable enum of three pages, each holding an index from 0 to 2.
 */
package com.syrino.ringtone.module.login.view

import java.io.Serializable

enum class ColdBootPage(val index: Int) : Serializable {
    MUSIC_PREFERENCE(0),
    USER_PORTRAIT(1),
    USER_DETAIL(2),
}
