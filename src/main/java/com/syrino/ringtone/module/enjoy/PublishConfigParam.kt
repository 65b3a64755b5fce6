/*
 * Immutable value holding a music title and two selected positions; being a data class gives it
 * equals, hashCode and copy.
 */
package com.syrino.ringtone.module.enjoy

data class PublishConfigParam(
    val musicTitle: String,
    val contributeTypePosition: Int,
    val tagPosition : Int
)
