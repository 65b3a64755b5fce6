/*
 * Lists three share kinds: two for pepper works, one for level-up.
 */
package com.syrino.ringtone.module.common

enum class ShareType {
    DEFAULT_PEPPER_WORK,
    MIX_PLAYER_PEPPER_WORK,
    LEVEL_UP
}
