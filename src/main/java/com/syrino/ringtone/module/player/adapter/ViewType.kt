/*
 * Names the part of a player page item that was tapped.
 */
package com.syrino.ringtone.module.player.adapter

enum class ViewType{
    ITEM,
    CURVE,
    AUTHOR,
    MORE_ACTION,
    FAVORITE,
    COMMENT,
    DOWNLOAD,
    PLAYLIST
}
