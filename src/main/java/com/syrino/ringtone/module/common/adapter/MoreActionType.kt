package com.syrino.ringtone.module.common.adapter

/**
 * Kinds of action on a work, listed in declaration order.
 */
enum class MoreActionType {
    PLAY,        //播放
    FAVORITE,    //收藏
    COMMENT,     //评论
    SHARE,       //分享
    DOWNLOAD,    //下载为铃声
    AUTHOR,      //作者
    RINGTONE,    //编辑铃声
    REPORT,      //举报
    CHANGE_COVER,  //更换封面
    DELETE,       //删除
}
