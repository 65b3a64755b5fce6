/*
 * Couples Int icon and name with a callback; installed is mutable, default false.
 */
package com.syrino.ringtone.model

data class ShareTargetItem(
    val icon: Int,
    val name: Int,
    val action: () -> Unit,
    var installed: Boolean = false
)
