/*
 * Sets the item count assumed when the first page of a comment list is sized.
 */
package com.syrino.ringtone.module.home.datasource

const val MAX_COMMENT_LOAD_COUNT = 1000
