/*
 * Builds a fixed list of fifteen Comment objects on every call. Every entry has an empty second
 * argument and a Date taken at the moment getTestData runs.
 */
package com.syrino.ringtone.module.home.viewmodel.test

import com.syrino.ringtone.model.Comment
import java.util.Date

class CommentRepo {

    /**
     * Returns a new list on each call. Only the first entry passes true as the fourth argument,
     * and several names repeat ("usera", "df"), so names cannot serve as unique keys.
     */
    fun getTestData(): List<Comment> {
        val ret = mutableListOf<Comment>()

        ret.add(Comment("usera", "", 231, true,Date()))
        ret.add(Comment("dfas", "", 342, false,Date()))
        ret.add(Comment("sdf", "", 43, false,Date()))
        ret.add(Comment("sddfa", "", 1, false,Date()))
        ret.add(Comment("df", "", 322, false,Date()))
        ret.add(Comment("asdfsdfas", "", 432, false,Date()))
        ret.add(Comment("usersdfa", "", 231, false,Date()))
        ret.add(Comment("usedfra", "", 34, false,Date()))
        ret.add(Comment("usera", "", 34, false,Date()))
        ret.add(Comment("fd", "", 52, false,Date()))
        ret.add(Comment("df", "", 231, false,Date()))
        ret.add(Comment("df", "", 733, false,Date()))
        ret.add(Comment("usera", "", 3, false,Date()))
        ret.add(Comment("adfsd", "", 43, false,Date()))
        ret.add(Comment("efs", "", 546, false,Date()))

        return ret
    }
}
