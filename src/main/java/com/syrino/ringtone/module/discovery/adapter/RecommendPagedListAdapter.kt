/*
 * Paged list of works that adds nothing to BasePagedListAdapter and only forwards the click
 * listener it is given.
 */
package com.syrino.ringtone.module.discovery.adapter

import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.common.adapter.BasePagedListAdapter
import com.syrino.ringtone.module.common.adapter.ViewType

class RecommendPagedListAdapter(private val addItemChildClickListener: (pepperWork: PepperWork, position: Int, viewType: ViewType) -> Unit) :
    BasePagedListAdapter(addItemChildClickListener)
