/*
 * Holds a pair of cover image URLs, raw and thumb, read from JSON under the keys of the same
 * names. The pair is sent through a Parcel as two strings in that order. PepperWork also writes
 * and reads this pair inline inside its own parcel data.
 */
package com.syrino.ringtone.model.work

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class PepperWorkCoverUrls(
    @SerializedName("raw")
    val raw: String,
    @SerializedName("thumb")
    val thumb: String
) : Serializable, Parcelable {
    /**
     * Reads raw first and thumb second, matching the write order.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(raw)
        parcel.writeString(thumb)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PepperWorkCoverUrls> {
        override fun createFromParcel(parcel: Parcel): PepperWorkCoverUrls {
            return PepperWorkCoverUrls(parcel)
        }

        override fun newArray(size: Int): Array<PepperWorkCoverUrls?> {
            return arrayOfNulls(size)
        }
    }
}
