/*
 * Two constants, AUTO_SWITCH and MANUAL_SWITCH, telling a view pager switch's two kinds apart.
 */
package com.syrino.ringtone.module.player.view

enum class CurrentViewPagerAction {
    AUTO_SWITCH, MANUAL_SWITCH
}
