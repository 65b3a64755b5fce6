/*
 * Names the kinds of edit that a publish row reports to its edit listener.
 */
package com.syrino.ringtone.module.enjoy.adapter

enum class EditType {
    TITLE, TAG, PLAY_PAUSE, DELETE, CROP, COVER
}
