/*
 * Row kinds an adapter can show: content rows and several footers.
 */
package com.syrino.ringtone.module.common.adapter

enum class ViewType {
    ITEM,
    AVATAR,
    AVATAR_COVER,
    MORE_ACTION,

    FOOTER_EDITOR,
    FOOTER_RECOMMEND,
    FOOTER_HOTTEST,
    FOOTER_LOOK_AROUND
}
