/*
 * Gson serializer writing an Action as its numeric id in string form, so DOWNLOAD becomes "7"; a
 * null action gives an empty string.
 */
package com.syrino.ringtone.model.log

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

object ActionAdapter: JsonSerializer<Action> {
    override fun serialize(src: Action?, typeOfSrc: Type?, context: JsonSerializationContext?)
            : JsonElement = JsonPrimitive(src?.id?.toString() ?: "")
}
