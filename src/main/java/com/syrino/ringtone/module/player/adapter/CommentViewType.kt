/*
 * Names which part of a comment row was tapped or long-pressed.
 */
package com.syrino.ringtone.module.player.adapter

enum class CommentViewType {
    LIKE,
    REPLY,
    LONG_CLICK,
    AVATAR
}
