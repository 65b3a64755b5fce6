/*
 * Page types whose index is both the pager position and the tab position; fromInt returns null for
 * any other number.
 */
package com.syrino.ringtone.module.message.view

import java.io.Serializable

// record the page type
enum class MessagePageType(val index: Int) : Serializable {
    FAVORITE(0),
    FOLLOW(1),
    COMMENT(2);

    companion object {
        private val map = values().associateBy(MessagePageType::index)
        fun fromInt(type: Int) = map[type]
    }
}
