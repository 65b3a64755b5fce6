/*
 * Gson serializer writing a Channel as its id in string form, or an empty string when the channel
 * is null.
 */
package com.syrino.ringtone.model.log

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

object ChannelAdapter: JsonSerializer<Channel> {
    override fun serialize(src: Channel?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        return JsonPrimitive(src?.id?.toString() ?: "")
    }
}
