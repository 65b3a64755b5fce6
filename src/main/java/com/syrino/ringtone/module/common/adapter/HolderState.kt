package com.syrino.ringtone.module.common.adapter

/**
 * BasePagedListAdapter ViewHolder 状态
 * DEFAULT 为显示为普通布局
 * PLAYING 为显示为播放中状态
 */
enum class HolderState {
    /**
     * PAUSED means the selected work is expanded but shows the play icon.
     */
    DEFAULT,
    PLAYING,
    PAUSED
}
