/*
 * Maps each comment sort order to the integer code that is sent to the comment API.
 */
package com.syrino.ringtone.module.home.datasource

enum class CommentSortMode(val mode: Int) {
    LIKECOUNT(1),
    DATECREATED(2)
}
