/*
 * List adapter for hot search works; BaseListAdapter does all binding and reports child clicks to
 * the passed callback.
 */
package com.syrino.ringtone.module.search.adapter

import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.common.adapter.BaseListAdapter
import com.syrino.ringtone.module.common.adapter.ViewType

class HotSearchMusicAdapter(
  private val addItemChildClickListener: (PepperWork, Int, ViewType) -> Unit
) : BaseListAdapter(addItemChildClickListener)
