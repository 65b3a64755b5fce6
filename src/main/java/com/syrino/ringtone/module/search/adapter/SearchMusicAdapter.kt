/*
 * Open paged adapter for searched works; BasePagedListAdapter does the binding and reports child
 * clicks to the passed callback, and subclasses can extend it.
 */
package com.syrino.ringtone.module.search.adapter

import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.common.adapter.BasePagedListAdapter
import com.syrino.ringtone.module.common.adapter.ViewType

open class SearchMusicAdapter(
  private val addItemChildClickListener: (PepperWork, Int, ViewType) -> Unit
) : BasePagedListAdapter(addItemChildClickListener)
