/*
 * Pairs a raw work with its recommendation statistics, as parsed by Gson from the pepperWork and
 * statisticalData keys. toPepperWork merges both into one flat PepperWork. The Parcelable methods
 * pass the pair between Android components by writing each part in turn.
 */
package com.syrino.ringtone.model.work

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class RecommendPepperWork(
    @SerializedName("pepperWork")
    val pepperWork: RawPepperWork,

    @SerializedName("statisticalData")
    val statisticalData: StatisticalData
) : Serializable, Parcelable {
    /**
     * Arguments are positional, so their order must match the PepperWork constructor's parameters;
     * the last four come from statisticalData, the rest straight from pepperWork.
     */
    fun toPepperWork(): PepperWork = PepperWork(
        pepperWork.workId,
        pepperWork.accountId,
        pepperWork.workName,
        pepperWork.duration,
        pepperWork.commentCount,
        pepperWork.url,
        pepperWork.tags,
        pepperWork.topCommentId,
        pepperWork.createdAt,
        pepperWork.updatedAt,
        pepperWork.downloadCount,
        pepperWork.playCount,
        pepperWork.shareCount,
        pepperWork.totalCommentLikeCount,
        pepperWork.collectCount,
        pepperWork.heat,
        pepperWork.accountName,
        pepperWork.deleted,
        pepperWork.subTags,
        pepperWork.styles,
        pepperWork.coverUrls,
        statisticalData.bucket,
        statisticalData.matchType,
        statisticalData.algorithm,
        statisticalData.rank
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // RawPepperWork goes into the parcel before StatisticalData, and createFromParcel reads
        // them back in that same order.
        pepperWork.writeToParcel(parcel, 0)
        statisticalData.writeToParcel(parcel, 0)
    }

    companion object CREATOR : Parcelable.Creator<RecommendPepperWork> {
        override fun createFromParcel(parcel: Parcel): RecommendPepperWork {
            // Both reads advance the same parcel, so they must stay in the order writeToParcel
            // wrote them.
            val pw = RawPepperWork.CREATOR.createFromParcel(parcel)
            val sd = StatisticalData.CREATOR.createFromParcel(parcel)
            return RecommendPepperWork(pw, sd)
        }

        override fun newArray(size: Int): Array<RecommendPepperWork?> {
            return arrayOfNulls(size)
        }
    }
}
