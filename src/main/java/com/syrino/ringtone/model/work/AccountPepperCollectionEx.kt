package com.syrino.ringtone.model.work

import com.google.gson.annotations.SerializedName

/**
 * Matches a JSON object that nests one collection under "accountPepperCollection".
 */
data class AccountPepperCollectionEx(
    @SerializedName("accountPepperCollection")
    val collection: AccountPepperCollection
)

data class AccountPepperCollection(
    @SerializedName("accountId")
    val accountId: Long,
    @SerializedName("pepperWorkId")
    val workId: Long,
    @SerializedName("deleted")
    val deleted: Boolean
)
