/*
 * Pairs Int icon and name values with a MoreActionType; implements Serializable.
 */
package com.syrino.ringtone.model

import com.syrino.ringtone.module.common.adapter.MoreActionType
import java.io.Serializable

data class MoreActionItem(val icon: Int, val name: Int, val type: MoreActionType) : Serializable
