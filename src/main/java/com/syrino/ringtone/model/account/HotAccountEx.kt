/*
 * Wraps the hotAccounts JSON array as a list of HotAccount entries.
 */
package com.syrino.ringtone.model.account

import com.google.gson.annotations.SerializedName

class HotAccountEx(
    @SerializedName("hotAccounts")
    val hotAccounts: List<HotAccount>
)
