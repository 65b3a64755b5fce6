/*
 * Tells the playlist click callback whether a row was chosen or its removal was asked for.
 */
package com.syrino.ringtone.module.home.adapter

enum class ViewType {
    ITEM,
    REMOVE
}
