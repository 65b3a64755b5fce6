package com.syrino.ringtone.module.message.view

enum class MessageType {
    COMMENT_WORK,

    // message from others commented
    // under your comment
    COMMENT_COMMENT,

    // message from others liked your comment
    LIKE_COMMENT,

    // message from others follow you
    FOLLOW,

    // message from yourself,
    // prof of that you followed sb
    FAVORITE
}
