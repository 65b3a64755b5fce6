package com.syrino.ringtone.module.profile.view

import com.syrino.ringtone.model.log.Channel
import java.io.Serializable

/**
 * Pager types for account user view page
 */
enum class ProfilePagerType(val index: Int) : Serializable {

  UPLOAD(0),

  COLLECTION(1),

  DOWNLOADS(2);

  /**
   * The string for DOWNLOADS is "download", not the lowercase constant name.
   */
  override fun toString() = when (this) {
    UPLOAD     -> "upload"
    COLLECTION -> "collection"
    DOWNLOADS  -> "download"
  }

  fun toChannel() = when (this) {
    UPLOAD     -> Channel.USER_UPLOAD
    COLLECTION -> Channel.USER_COLLECTION
    else       -> Channel.UNKNOWN
  }

  companion object {

    /**
     * Keyed by index, so indexes must stay unique; fromInt returns null for any unknown index.
     */
    private val map = values().associateBy(ProfilePagerType::index)

    /**
     * Get an Pager Type from a int value. Return null if you got unsupported int value.
     */
    fun fromInt(type: Int) = map[type]

  }

}
