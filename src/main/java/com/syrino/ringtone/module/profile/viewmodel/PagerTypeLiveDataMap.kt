/*
 * HashMap giving every ProfilePagerType its own Boolean LiveData, each created holding false, so
 * lookups for any type find a flag.
 */
package com.syrino.ringtone.module.profile.viewmodel

import androidx.lifecycle.MutableLiveData
import com.syrino.ringtone.module.profile.view.ProfilePagerType

class PagerTypeLiveDataMap : HashMap<ProfilePagerType, MutableLiveData<Boolean>>() {

  init {
    for (type in ProfilePagerType.values()) {
      put(type, MutableLiveData(false))
    }
  }

}
