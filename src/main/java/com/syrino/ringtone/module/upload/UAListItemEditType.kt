/*
 * Defines the kinds of edit a row of the upload list reports to its listener.
 */
package com.syrino.ringtone.module.upload

enum class UAListItemEditType {
    TITLE,
    TAG,
    PLAYPAUSE,
    DELETE,
    CROP
}
