/*
 * Maps the two friend list kinds to page indexes and back; fromInt returns null for any unknown
 * index.
 */
package com.syrino.ringtone.module.profile.view

import java.io.Serializable

enum class FriendStatus(val index: Int) :
    Serializable {
    FOLLOWER(0), FOLLOWING(1);

    companion object {
        private val map = values().associateBy(FriendStatus::index)
        fun fromInt(type: Int) = map[type]
    }
}
