/*
 * Adds nothing to BasePagedListAdapter and passes the child-click callback straight to it; it is
 * declared open, so it can be subclassed.
 */
package com.syrino.ringtone.module.discovery.adapter

import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.common.adapter.BasePagedListAdapter
import com.syrino.ringtone.module.common.adapter.ViewType

open class DiscoveryMusicAdapter(private val addItemChildClickListener: (item: PepperWork, position: Int, viewType: ViewType) -> Unit)
    : BasePagedListAdapter(addItemChildClickListener) {
}
