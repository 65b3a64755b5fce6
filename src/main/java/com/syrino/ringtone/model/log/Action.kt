/*
 * Log action codes, grouped as ids 0 to 7, 50, 60 to 61 and 100 to 104; ActionAdapter writes the
 * id, not the name.
 */
package com.syrino.ringtone.model.log

enum class Action(var id: Int) {
    UNKNOWN(-1),
    CLICK(0),
    PLAY_TIME(1),
    FAVORITE(2),
    SHARE(3),
    UNFAVORITE(4),
    REPEAT_ONE(5),
    RINGTONE(6),
    DOWNLOAD(7),
    UPLOAD(50),
    COMMENT(60),
    COMMENT_FAVORITE(61),

    EXPOSURE(100),
    AUTO_END(101),
    REFRESH(102),
    AUTO_PLAY(103),
    LAUNCH_APP(104)
}
