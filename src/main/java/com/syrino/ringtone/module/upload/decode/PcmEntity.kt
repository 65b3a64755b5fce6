package com.syrino.ringtone.module.upload.decode

import android.os.Parcel
import android.os.Parcelable

/**
 * Waveform bar levels of one audio file, as drawn by the wave views.
 */
data class PcmEntity(val name: String, val data: List<Int>) : Parcelable {
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.createIntArray()!!.toList())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeIntArray(data.toIntArray())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PcmEntity> {
        override fun createFromParcel(parcel: Parcel): PcmEntity {
            return PcmEntity(parcel)
        }

        override fun newArray(size: Int): Array<PcmEntity?> {
            return arrayOfNulls(size)
        }
    }
}
