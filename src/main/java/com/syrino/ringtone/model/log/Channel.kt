package com.syrino.ringtone.model.log

/**
 * Where a work was reached; ChannelAdapter writes id, not the ordinal.
 */
enum class Channel(var id: Int) {
    UNKNOWN(-1),
    DISCOVER(0),
    HOT(1),
    EDITOR(2),
    DAILY_RECOMMEND(3),
    MUSIC_PAGE(4),
    USER_UPLOAD(5),
    USER_COLLECTION(6)
}
