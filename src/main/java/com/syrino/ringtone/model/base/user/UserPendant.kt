/*
 * Holds one pendant record whose fields map to JSON keys through Gson's SerializedName, and lets
 * that record travel between Android components either as a Java Serializable or as a Parcelable.
 * writeToParcel and Creator.createFromParcel must handle the fields in the same order, because a
 * parcel carries no field names.
 */
package com.syrino.ringtone.model.base.user

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class UserPendant (
    @SerializedName("pendantId")
    val pendantId:Int,
    @SerializedName("pendantUrl")
    val pendantUrl:String,
    @SerializedName("pendantName")
    val pendantName:String,
    @SerializedName("pendantType")
    val pendantType:Int,
    @SerializedName("unlock")
    val unlock:Boolean,
    @SerializedName("inUse")
    val inUse:Boolean,
    @SerializedName("remark")
    val remark:String
):Serializable,Parcelable {

    override fun describeContents(): Int {
        return 0;
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(pendantId)
        parcel.writeString(pendantUrl)
        parcel.writeString(pendantName)
        parcel.writeInt(pendantType);
        // Parcel has no boolean slot here, so true is stored as 1 and false as 0; the reader
        // treats any nonzero int as true.
        parcel.writeInt(if(unlock) 1  else 0)
        parcel.writeInt(if(inUse) 1  else 0)
        parcel.writeString(remark)
    }

    class Creator(): Parcelable.Creator<UserPendant> {

        override fun createFromParcel(parcel: Parcel): UserPendant {
            val pendantId = parcel.readInt()
            // readString can return null, and the !! throws at that point rather than building a
            // pendant with a null field.
            val pendantUrl = parcel.readString()!!
            val pendantName = parcel.readString()!!;
            val pendantType = parcel.readInt();
            val unlock = parcel.readInt() != 0
            val inUse = parcel.readInt() != 0
            val remark = parcel.readString()!!;
            return UserPendant(pendantId, pendantUrl, pendantName, pendantType, unlock, inUse, remark)
        }

        override fun newArray(size: Int): Array<UserPendant?> {
            return arrayOfNulls(size);
        }
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a plain static field, which is the form the Parcelable
         * mechanism looks up.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<UserPendant> = Creator();
    }
}
