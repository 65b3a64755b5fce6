/*
 * Names which part of a message row was tapped, for the item callbacks.
 */
package com.syrino.ringtone.module.message.view

enum class MSGItemClickType {
    AVATAR,
    NAME,
    BUTTON,
    COMMENT
}
