/*
 * Holds the recommendation statistics attached to a work, parsed by Gson and passed between
 * components as a Parcelable. Fields are written and read back in declaration order: bucket,
 * matchType, algorithm, rank.
 */
package com.syrino.ringtone.model.work

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The algorithm property is filled from the JSON key alog, not algorithm.
 */
data class StatisticalData(
    @SerializedName("bucket")
    val bucket: Long,

    @SerializedName("matchType")
    val matchType: String,

    @SerializedName("alog")
    val algorithm: String,

    @SerializedName("rank")
    val rank: Long

) : Serializable, Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(bucket)
        parcel.writeString(matchType)
        parcel.writeString(algorithm)
        parcel.writeLong(rank)
    }

    companion object CREATOR : Parcelable.Creator<StatisticalData> {
        override fun createFromParcel(parcel: Parcel): StatisticalData {
            // Reads must mirror writeToParcel's order; the !! turns a null string read from the
            // parcel into a NullPointerException.
            return StatisticalData(
                parcel.readLong(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<StatisticalData?> {
            return arrayOfNulls(size)
        }

    }
}
