/*
 * Gson model that gathers four separately keyed lists of PepperMessage into one object, each list
 * read from its own JSON key.
 */
package com.syrino.ringtone.model.community

import com.google.gson.annotations.SerializedName

/**
 * The JSON keys differ from the property names, so the SerializedName strings decide parsing;
 * renaming a property changes nothing, editing a key string does.
 */
data class PepperMessageEx(
    @SerializedName("pepperWorkCommentMessages")
    val workCommentMessages: List<PepperMessage>,
    @SerializedName("pepperCommentCommentMessages")
    val commentCommentMessages: List<PepperMessage>,
    @SerializedName("pepperCommentLikeMessages")
    val commentLikeMessages: List<PepperMessage>,
    @SerializedName("pepperWorkCollectMessages")
    val pepperWorkCollectMessages: List<PepperMessage>,
)
