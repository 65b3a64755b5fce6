/*
 * Gson-mapped hot search entry holding its word and a fire flag.
 */
package com.syrino.ringtone.module.search

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class HotSearchWord(
  @SerializedName("fire") val fire: Boolean,
  @SerializedName("word") val word: String
) : Serializable
