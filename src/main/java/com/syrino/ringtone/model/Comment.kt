/*
 * Holds one comment's author name, avatar, like count, own-like flag and date.
 */
package com.syrino.ringtone.model

import java.util.Date

data class Comment(
    val userName: String,
    val avatar: String,
    val likes: Int,
    val liked: Boolean,
    val date: Date
)
