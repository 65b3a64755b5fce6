/*
 * Four named card kinds as enum constants, with ordinals 0 through 3.
 */
package com.syrino.ringtone.module.profile.view

enum class CardType {
    DEFAULT,
    FOLLOW_FAVORITE,
    DELETE,
    FAVORITE
}
