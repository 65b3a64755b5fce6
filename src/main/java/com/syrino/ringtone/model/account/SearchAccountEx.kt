/*
 * Gson wrapper that parses the "accountSearchResults" JSON array into a list of SearchAccount.
 */
package com.syrino.ringtone.model.account

import com.google.gson.annotations.SerializedName

class SearchAccountEx(
    @SerializedName("accountSearchResults")
    val accountSearchResults: List<SearchAccount>
)
