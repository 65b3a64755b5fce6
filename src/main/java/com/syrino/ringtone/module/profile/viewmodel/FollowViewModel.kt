/*
 * Loads the signed-in account's followers and followed accounts, checks or toggles whether it
 * follows one account, and restyles follow controls from a boolean. Each request runs inside a
 * liveData block that emits loading and then success or error, and every exception is turned into
 * an error resource. The follower and followed fetches keep both totals in private fields, publish
 * them as one pair through counts, and write the new total into the saved profile. follow
 * re-fetches the followed list to choose between follow and unfollow. The companion functions only
 * change views, and the instance updateButton feeds the isFollowed result into them.
 */
package com.syrino.ringtone.module.profile.viewmodel

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.syrino.ringtone.R
import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.interfaces.CommunityApi
import com.syrino.ringtone.exception.ErrorGettingProfileException
import com.syrino.ringtone.exception.ErrorGettingTokenException
import com.syrino.ringtone.model.community.PepperFollow
import com.syrino.ringtone.model.community.PepperFollowed
import com.syrino.ringtone.model.community.PepperFollowedEx
import com.syrino.ringtone.model.community.PepperFollower
import com.syrino.ringtone.model.community.PepperFollowerEx
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.TimeUtils
import com.syrino.ringtone.utils.ToastUtils
import kotlinx.coroutines.Dispatchers

class FollowViewModel : ViewModel() {
    /**
     * Last known number of followed accounts. It is the second element of every pair posted to
     * counts.
     */
    private var _followedCount: Int = 0
    /**
     * The posted pair is built from the argument, so posting before the field is assigned still
     * sends the new value: with 3 followers, set_followedCount(5) posts (3, 5).
     */
    private fun set_followedCount(count: Int){
        counts.postValue(Pair(_followerCount,count))
        _followedCount = count
    }

    /**
     * Last known number of followers. It is the first element of every pair posted to counts.
     */
    private var _followerCount: Int = 0
    private fun set_followerCount(count: Int){
        counts.postValue(Pair(count,_followedCount))
        _followerCount = count
    }

    /**
     * Assigned only after a fetch succeeds. Reading either list before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var followedList: List<PepperFollowed>
    private lateinit var followerList: List<PepperFollower>
    /**
     * Pair of (follower count, followed count). Both setters keep this order.
     */
    val counts = MutableLiveData<Pair<Int, Int>>()

    init {
        // Gives observers (0, 0) before any fetch. postValue delivers it on the main thread later.
        counts.postValue(Pair(0,0))
    }

    private val communityApi = ApiClient.createService(CommunityApi::class.java)

    /**
     * The follower count is posted before the profile is checked, so if the profile is missing the
     * count still changes even though an error is emitted.
     */
    fun getFollower(context: Context) = liveData(Dispatchers.IO) {
        emit(Resource.loading())
        try {
            val data = getFollowerImpl(context)
            followerList = data.follower
            set_followerCount(followerList.size)

            // The profile is read again after the request, and only followerCount is replaced in
            // the copy that gets saved.
            val requireProfile = AccountUtils.getCurrentAccountProfileSuspend(context)
            if (requireProfile != null) {
                val originalUser = requireProfile.pepperProfile
                val updateUser = originalUser.copy(
                        followerCount = _followerCount.toLong()
                )
                val updateProfileEx = requireProfile.copy(
                        pepperProfile = updateUser
                )
                AccountUtils.saveProfileEx(updateProfileEx, context)
            } else {
                throw ErrorGettingProfileException()
            }

            emit(Resource.success(data = data.follower))
        } catch (exception: Exception) {
            exception.printStackTrace()
            emit(Resource.error(msg = "Network Error"))
        }
    }

    /**
     * The query covers the time from the profile's createdAt to the current epoch second. A
     * missing token or profile throws a plain Exception, which getFollower reports as "Network
     * Error".
     */
    private suspend fun getFollowerImpl(context: Context): PepperFollowerEx {
        val end = TimeUtils.getNowEpochSecond()
        val token = AccountUtils.getCurrentAccountToken(context)
        if (token == null) {
            throw Exception()
        } else {
            val profileEx = AccountUtils.getCurrentAccountProfileSuspend(context)
            return if (profileEx != null) {
                val accountId = AccountUtils.getCurrentAccountId(context)
                val startTime = profileEx.pepperProfile.createdAt
                communityApi.getFollower(token, accountId, startTime, end)
            } else {
                throw Exception()
            }
        }
    }

    /**
     * Every entry is flagged followed = true because the list holds only accounts this user
     * follows. The returned objects are changed in place and then collected into a new list.
     */
    fun getFollowed(context: Context) = liveData(Dispatchers.IO) {
        emit(Resource.loading())
        try {



            val data = getFollowedImpl(context)
            val newFollowed = ArrayList<PepperFollowed>()
            data.followed.forEach { followed ->
                followed.followed = true
                newFollowed.add(followed)
            }

            followedList = newFollowed
            set_followedCount(followedList.size)

            emit(Resource.success(followedList))
        } catch (exception: Exception) {
            exception.printStackTrace()
            emit(Resource.error(msg = "NetworkError"))
        }
    }

    /**
     * Same time window as getFollowerImpl. This call also saves followedCount into the profile, so
     * every caller, isFollowed checks included, refreshes that stored total.
     */
    private suspend fun getFollowedImpl(context: Context): PepperFollowedEx {
        val end = TimeUtils.getNowEpochSecond()
        val token = AccountUtils.getCurrentAccountToken(context)
        if (token == null) {
            throw ErrorGettingTokenException()
        } else {
            val profileEx = AccountUtils.getCurrentAccountProfileSuspend(context)
            return if (profileEx != null) {
                val accountId = AccountUtils.getCurrentAccountId(context)
                val startTime = profileEx.pepperProfile.createdAt
                // account creation time not before the device clock: warn about the device time
                if (startTime >= end){
                    // Only a warning. The request still goes out with the same start and end
                    // values.
                    ToastUtils.show(context, R.string.general_check_time)
                }
                val data = communityApi.getFollowed(token, accountId, startTime, end)


                // The profile is read again after the network call, and only followedCount is
                // replaced before saving.
                val updatedProfileEx = AccountUtils.getCurrentAccountProfileSuspend(context)
                if (updatedProfileEx != null) {
                    val originalUser = updatedProfileEx.pepperProfile
                    val updateUser = originalUser.copy(
                            followedCount = data.followed.size.toLong()
                    )
                    val updateProfileEx = updatedProfileEx.copy(
                            pepperProfile = updateUser
                    )
                    AccountUtils.saveProfileEx(updateProfileEx, context)
                } else {
                    throw ErrorGettingProfileException()
                }


                data
                //return new data
            } else {
                throw ErrorGettingProfileException()
            }
        }
    }

    /**
     * The answer comes from fetching the whole followed list and comparing ids. Flagging followed
     * does not change the result, which depends only on id.
     */
    private suspend fun isFollowedImpl(context: Context, followedId: Long): Boolean {
        val data = getFollowedImpl(context)
        val newFollowed = ArrayList<PepperFollowed>()
        data.followed.forEach { followed ->
            followed.followed = true
            newFollowed.add(followed)
        }
        return (newFollowed.any { it.id == followedId })
    }

    /**
     * No dispatcher is passed, so this block runs in the liveData builder's default main context.
     */
    fun isFollowed(context: Context, followedId: Long) = liveData<Resource<Boolean>> {
        emit(Resource.loading())
        try {
            val token = AccountUtils.getCurrentAccountToken(context)
            if (token == null) {
                throw ErrorGettingTokenException()
            } else {
                val response = communityApi.isFollowed(token, followedId)
                // A code of 0 is the success case. Any other code is passed on as an error
                // carrying the server message.
                if (response.code == 0) {
                    // A result that is not a map throws ClassCastException, which ends in the
                    // catch block as "Network Error".
                    val result = response.result as Map<*, *>?
                    if (result != null) {
                        // A missing or null "isFollowed" entry still produces a success resource,
                        // only with null data.
                        val isFollowed = result["isFollowed"] as Boolean?
                        emit(Resource.success(data = isFollowed))
                    } else {
                        emit(Resource.error(msg = response.message.toString()))
                    }
                } else {
                    emit(Resource.error(msg = response.message.toString()))
                }
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
            emit(Resource.error(msg = "Network Error"))
        }
    }

    /**
     * Works as a toggle. It unfollows if followedId is already in the followed list and follows
     * otherwise. The error resource carries the exception's own message when it has one.
     */
    fun follow(context: Context, followedId: Long) = liveData<Resource<PepperFollow>>(Dispatchers.IO) {
        //simple check
        AccountUtils.requireLogin(context)
        emit(Resource.loading())
        try {
            val token = AccountUtils.getCurrentAccountToken(context)
            if (token == null) {
                throw ErrorGettingTokenException()
            } else {
                val accountId = AccountUtils.getCurrentAccountId(context)
                // This check makes its own network round trip and also rewrites the saved
                // followedCount before the follow or unfollow request is sent.
                val response = if (isFollowedImpl(context, followedId)) {
                    //unfollow the account
                    communityApi.unfollowAccount(token, accountId, followedId)
                } else {
                    //follow the account
                    communityApi.followAccount(token, accountId, followedId)
                }

                emit(Resource.success(data = response.follow))
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
            emit(Resource.error(msg = exception.message ?: "Network Error"))
        }
    }

    fun updateButton(button: AppCompatButton, lifecycleOwner: LifecycleOwner, context: Context, followedId: Long) {
        // Each call starts a new isFollowed request and observer. Only resources with non-null
        // data restyle the button, so loading and error leave it as it is.
        this.isFollowed(context, followedId).observe(lifecycleOwner, Observer { resource ->
            resource.data?.let { Companion.updateButton(button, context, it) }
        })
    }

    companion object {
        /**
         * Followed shows grey with dark text and the followed label. Not followed shows the
         * primary color with white text and the follow label.
         */
        fun updateButton(button: AppCompatButton, context: Context, followed: Boolean) {
            if (followed) {
                button.setBackgroundColor(ContextCompat.getColor(context, R.color.colorLightGreyButton))
                button.text = context.getString(R.string.item_friend_followed)
                button.setTextColor(ContextCompat.getColor(context, R.color.colorTextBlack54))
            } else {
                button.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
                button.text = context.getString(R.string.item_friend_follow)
                button.setTextColor(ContextCompat.getColor(context, R.color.colorTextWhite))
            }
        }

        /**
         * Picks the subscribed or subscribe icon for search results.
         */
        fun updateImageViewForSearch(imageView: AppCompatImageView, context: Context, followed: Boolean) {
            if (followed) {
                imageView.setImageResource(R.drawable.ic_subscribed_24px_light)
            } else {
                imageView.setImageResource(R.drawable.ic_subscribe_24px_light)
            }
        }

        /**
         * Picks the followed or follow drawable for the more-action image.
         */
        fun updateImageViewForMoreAction(imageView: AppCompatImageView, context: Context, followed: Boolean) {
            if (followed) {
                imageView.setImageResource(R.drawable.bg_button_followed)
            } else {
                imageView.setImageResource(R.drawable.bg_button_follow)
            }
        }

        /**
         * The view must contain info_following_icon, info_following_text and info_following_back,
         * because findViewById returns null for a missing id and the assignments below would then
         * fail.
         */
        fun updateFollowView(view: View, context: Context, followed: Boolean) {

            val imageView = view.findViewById<AppCompatImageView>(R.id.info_following_icon)
            val textView = view.findViewById<TextView>(R.id.info_following_text)
            val backgroundView = view.findViewById<View>(R.id.info_following_back)

            // In the followed state the icon is hidden and the label and background switch to the
            // followed style. The other branch restores all three.
            if (followed) {
                textView.text = "已关注"
                textView.setTextColor(ContextCompat.getColor(context, R.color.colorMusicItemTitle))
                backgroundView.setBackgroundResource(R.drawable.bg_normal_round_followed)
                imageView.visibility = View.GONE
            } else {
                textView.text = "关注"
                textView.setTextColor(ContextCompat.getColor(context, R.color.colorWhite))
                backgroundView.setBackgroundResource(R.drawable.bg_gradient_round_follow)
                imageView.visibility = View.VISIBLE

            }
        }

    }
}
