/*
 * Describes a privilege level and its list of rights, and lets it move between components as a
 * Serializable or a Parcelable. In the parcel it is stored as levelId, levelType, levelName, then
 * a count, then each right as a serialized object. The reader must take them back in that same
 * order.
 */
package com.syrino.ringtone.model.base.user

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

data class UserPrivilege (
    //权益档位
    val levelId:Int,
    //权益档位类型
    val levelType:Int,
    //权益档位名称
    val levelName:String,
    //权益列表
    val rightList: MutableList<PrivilegeDetail>):Serializable,Parcelable{

    override fun describeContents(): Int {
        return 0;
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(levelId);
        parcel.writeInt(levelType)
        parcel.writeString(levelName);
        // The count prefix tells the reader how many entries follow; three rights are written as 3
        // and then three serialized objects.
        parcel.writeInt(rightList.size)
        for(detail in rightList){
            parcel.writeSerializable(detail)
        }
    }

    class Creator(): Parcelable.Creator<UserPrivilege> {

        override fun createFromParcel(parcel: Parcel): UserPrivilege {
            val levelId = parcel.readInt();
            val levelType= parcel.readInt();
            val levelName = parcel.readString()!!;
            val rightList = mutableListOf<PrivilegeDetail>()
            var size = parcel.readInt();
            // The loop counts down to zero, so a stored count of 0 reads nothing and gives an
            // empty list.
            while(size != 0){
                // The cast throws if the parcel holds some other object at this position.
                val detail = parcel.readSerializable() as PrivilegeDetail
                rightList.add(detail);
                size--;
            }
            return UserPrivilege(levelId, levelType, levelName, rightList);
        }

        override fun newArray(size: Int): Array<UserPrivilege?> {
            return arrayOfNulls(size);
        }
    }

    /**
     * Rights are plain Serializable rather than Parcelable, which is why the parent writes them
     * with writeSerializable.
     */
    data class PrivilegeDetail (
        val rightId:String,
        val rightName:String,
        val rightType:Int,
        val rightContent:String,
        val rightBalance:Int): Serializable{
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserPrivilege> = Creator();
    }
}
