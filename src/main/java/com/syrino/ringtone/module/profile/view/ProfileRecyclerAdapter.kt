/*
 * Paged adapter for profile work lists; all binding and child-click forwarding come from
 * BasePagedListAdapter using the passed callback.
 */
package com.syrino.ringtone.module.profile.view

import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.common.adapter.BasePagedListAdapter
import com.syrino.ringtone.module.common.adapter.ViewType

class ProfileRecyclerAdapter(
  private val addItemChildClickListener: (PepperWork, Int, ViewType) -> Unit
) : BasePagedListAdapter(addItemChildClickListener)
