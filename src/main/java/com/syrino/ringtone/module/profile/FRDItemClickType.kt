/*
 * Names which part of a friend row was tapped for click callbacks.
 */
package com.syrino.ringtone.module.profile

enum class FRDItemClickType {
    AVATAR,
    NAME,
    BUTTON
}
