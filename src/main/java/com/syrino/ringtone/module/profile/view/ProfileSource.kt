package com.syrino.ringtone.module.profile.view

import java.io.Serializable

/**
 * Represents different source entry types for UserFragment.
 */
enum class ProfileSource : Serializable {
  /**
   * Serializable, so a value can be put in a Bundle extra.
   */
  ME,
  OTHERS
}
