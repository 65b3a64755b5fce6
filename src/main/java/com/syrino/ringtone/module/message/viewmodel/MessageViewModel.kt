/*
 * Loads the signed-in account's messages, followers and follow state from the community and
 * account services and exposes each request as LiveData. Most methods run a liveData block on the
 * IO dispatcher that emits loading first, reads the token and id through AccountUtils, calls the
 * service, and turns any thrown exception into an error resource. The follower and followed
 * lookups also write fresh counts back into the stored profile, so they change saved state as well
 * as returning data. follow fetches the followed list first to choose between following and
 * unfollowing. The companion functions restyle a button or image for a followed or not-followed
 * state.
 */
package com.syrino.ringtone.module.message.viewmodel

import android.content.Context
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.syrino.ringtone.R
import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.interfaces.AccountApi
import com.syrino.ringtone.api.interfaces.CommunityApi
import com.syrino.ringtone.exception.ErrorGettingProfileException
import com.syrino.ringtone.exception.ErrorGettingTokenException
import com.syrino.ringtone.model.community.PepperFollow
import com.syrino.ringtone.model.community.PepperFollowedEx
import com.syrino.ringtone.model.community.PepperFollower
import com.syrino.ringtone.model.community.PepperFollowerEx
import com.syrino.ringtone.model.community.PepperMessage
import com.syrino.ringtone.model.community.PepperMessageEx
import com.syrino.ringtone.module.message.view.MessageType
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.TimeUtils
import com.syrino.ringtone.utils.ToastUtils
import kotlinx.coroutines.Dispatchers

class MessageViewModel : ViewModel() {

    /**
     * Both service instances are created once per ViewModel and shared by every request below.
     */
    private val communityApi = ApiClient.createService(CommunityApi::class.java)
    private val accountApi = ApiClient.createService(AccountApi::class.java)

    /**
     * Set only inside getFollower; reading it before that call has succeeded throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var followerList: List<PepperFollower>
    /**
     * Holds whichever list getMessage or getCollectMessage built most recently, since both assign
     * it.
     */
    private lateinit var messageList: List<PepperMessage>

    /**
     * Merges the comment-on-work, comment-on-comment and comment-like messages into one list, tags
     * each with its MessageType and orders them newest first.
     */
    fun getMessage(
        context: Context
    ): LiveData<Resource<List<PepperMessage>>> {
        // The block runs once the LiveData gains an active observer, so the network call waits
        // until something observes the result.
        return liveData(Dispatchers.IO) {
            emit(Resource.loading(null))

            try {
                val message = getMessageImpl(context)
                val list = ArrayList<PepperMessage>().apply {
                    // The type is set on the fetched objects themselves, so the tags stay on those
                    // same instances after this call.
                    message.workCommentMessages.forEach { comment ->
                        comment.type = MessageType.COMMENT_WORK
                        add(comment)
                    }
                    message.commentCommentMessages.forEach { comment ->
                        comment.type = MessageType.COMMENT_COMMENT
                        add(comment)
                    }
                    message.commentLikeMessages.forEach { like ->
                        like.type = MessageType.LIKE_COMMENT
                        add(like)
                    }
                }.sortedByDescending { it.createdAt }
                messageList = list

                emit(Resource.success(list))
            } catch (e: Exception) {
                e.printStackTrace()
                // Every failure, including a missing token, ends as the same "Network Error" text;
                // the exception's own message is not passed on.
                emit(Resource.error("Network Error"))
            }
        }
    }

    /**
     * Uses the same message endpoint as getMessage but keeps only the favorite entries, tagged
     * FAVORITE and sorted newest first.
     */
    fun getCollectMessage(
        context: Context
    ): LiveData<Resource<List<PepperMessage>>> {
        return liveData(Dispatchers.IO) {
            emit(Resource.loading(null))

            try {
                val message = getMessageImpl(context)
                // map here returns each original object after setting its type, not a copy.
                val list = message.pepperWorkCollectMessages.map {
                    it.type = MessageType.FAVORITE
                    it
                }.sortedByDescending { it.createdAt }
                messageList = list
                emit(Resource.success(list))
            } catch (e: Exception) {
                e.printStackTrace()
                emit(Resource.error("Network Error"))
            }
        }
    }

    /**
     * Throws a plain Exception when no token is stored, which the calling liveData block reports
     * as an error.
     */
    private suspend fun getMessageImpl(context: Context): PepperMessageEx {
        val token = AccountUtils.getCurrentAccountToken(context)
            ?: throw Exception()
        val id = AccountUtils.getCurrentAccountId(context)

        val messageEx = communityApi.getMessage(token, id)

        return messageEx
    }

    /**
     * Loads the followers and then saves the follower count into the stored profile before
     * returning the list newest first.
     */
    fun getFollower(context: Context): LiveData<Resource<List<PepperFollower>>> {
        return liveData(Dispatchers.IO) {
            emit(Resource.loading(null))

            try {
                val followerEx = getFollowerImpl(context)
                // Assigned before the profile step, so the field is set even if the profile lookup
                // below throws.
                followerList = followerEx.follower

                // update profile
                val profileEx = AccountUtils.getCurrentAccountProfileSuspend(context)
                    ?: throw ErrorGettingProfileException()
                // The count is the size of the list just fetched, e.g. three followers become
                // followerCount 3; copy keeps every other profile field.
                val profile = profileEx.pepperProfile.copy(followerCount = followerList.size.toLong())
                val newProfileEx = profileEx.copy(pepperProfile = profile)
                AccountUtils.saveProfileEx(newProfileEx, context)

                // Returns a sorted copy; followerList keeps the order the server sent.
                val result = followerList.sortedByDescending { it.createdAt }
                emit(Resource.success(result))
            } catch (e: Exception) {
                e.printStackTrace()
                emit(Resource.error("Network Error"))
            }
        }
    }

    /**
     * Asks for followers in the window from the profile's createdAt up to the current epoch
     * second.
     */
    private suspend fun getFollowerImpl(context: Context): PepperFollowerEx {
        val endTime = TimeUtils.getNowEpochSecond()

        val token = AccountUtils.getCurrentAccountToken(context)
            ?: throw Exception()
        val profile = AccountUtils.getCurrentAccountProfileSuspend(context)
            ?: throw Exception()
        val id = AccountUtils.getCurrentAccountId(context)

        val followerEx =
            communityApi.getFollower(token, id, profile.pepperProfile.createdAt, endTime)

        return followerEx
    }

    /**
     * Fetches the accounts this user follows over the same createdAt-to-now window and stores
     * their count in the saved profile.
     */
    private suspend fun getFollowedImpl(context: Context): PepperFollowedEx {
        val endTime = TimeUtils.getNowEpochSecond()

        val token = AccountUtils.getCurrentAccountToken(context)
            ?: throw ErrorGettingTokenException()
        val profile = AccountUtils.getCurrentAccountProfileSuspend(context)
            ?: throw ErrorGettingProfileException()
        val id = AccountUtils.getCurrentAccountId(context)

        val beginTime = profile.pepperProfile.createdAt

        // A window that is empty or reversed only shows a toast; the request below is still sent
        // with these same bounds.
        if (beginTime >= endTime) {
            ToastUtils.show(context, R.string.general_check_time)
        }

        val followedEx = communityApi.getFollowed(token, id, beginTime, endTime)

        // The profile is read again after the network call, so the saved copy starts from what is
        // stored at that moment rather than from the earlier read.
        val newProfile = AccountUtils.getCurrentAccountProfileSuspend(context)
            ?: throw ErrorGettingProfileException()

        // update profile
        val newProfileEx =
            newProfile.copy(pepperProfile = newProfile.pepperProfile.copy(followedCount = followedEx.followed.size.toLong()))
        AccountUtils.saveProfileEx(newProfileEx, context)

        return followedEx
    }

    /**
     * Answers true when any followed account has the given id; because it goes through
     * getFollowedImpl, it also updates the saved followedCount.
     */
    private suspend fun isFollowedImpl(context: Context, followedId: Long): Boolean {
        val followedList = getFollowedImpl(context).followed
        followedList.forEach { it.followed = true }
        return followedList.any { it.id == followedId }
    }

    /**
     * No dispatcher is given, so the liveData block runs on the main dispatcher by default.
     */
    private fun isFollowed(context: Context, followedId: Long): LiveData<Resource<Boolean>> {
        return liveData {
            emit(Resource.loading(null))
            try {
                val isFollowed = isFollowedImpl(context, followedId)
                emit(Resource.success(isFollowed))
            } catch (e: Exception) {
                e.printStackTrace()
                emit(Resource.error("Network Error"))
            }
        }
    }

    /**
     * Toggles the relationship: if the target is already followed it unfollows, otherwise it
     * follows, and it emits the PepperFollow the service returns.
     */
    fun follow(context: Context, followedId: Long): LiveData<Resource<PepperFollow>> =
        liveData(Dispatchers.IO) {
            // Called before the loading emit and outside the try, so anything it throws is not
            // turned into an error resource here.
            AccountUtils.requireLogin(context)
            emit(Resource.loading(null))
            try {
                val token = AccountUtils.getCurrentAccountToken(context)
                    ?: throw ErrorGettingTokenException()
                val id = AccountUtils.getCurrentAccountId(context)

                val isFollowed = isFollowedImpl(context, followedId)

                val follow = if (isFollowed) {
                    communityApi.unfollowAccount(token, id, followedId)
                } else {
                    communityApi.followAccount(token, id, followedId)
                }

                emit(Resource.success(follow.follow))
            } catch (e: Exception) {
                e.printStackTrace()
                // Unlike the message requests, this reports the exception's own message when there
                // is one.
                emit(Resource.error(e.message ?: "Network Error"))
            }
        }

    /**
     * Looks up another account's profile by its id and emits only that account's avatar value.
     */
    fun findAvatarByAccountId(context: Context, accountId: Long) =
        liveData<Resource<String>>(Dispatchers.IO) {
            AccountUtils.requireLogin(context)
            emit(Resource.loading(null))

            try {
                val token = AccountUtils.getCurrentAccountToken(context)
                    ?: throw ErrorGettingTokenException()

                val profile = accountApi.findPepperProfileByAccountId(token, accountId)
                emit(Resource.success(profile.pepperProfile.account.avatar))
            } catch (e: Exception) {
                e.printStackTrace()
                emit(Resource.error(e.message ?: "Network Error"))
            }
        }

    /**
     * Creates a new isFollowed request on each call and restyles the button when a result arrives.
     */
    fun updateButton(
        button: AppCompatButton,
        lifecycleOwner: LifecycleOwner,
        context: Context,
        followedId: Long
    ) {
        // Only resources with non-null data reach the button; loading and error emissions leave it
        // unchanged.
        isFollowed(context, followedId).observe(lifecycleOwner, Observer<Resource<Boolean>> { resource ->
            resource.data?.let { followed ->
                MessageViewModel.updateButton(button, context, followed)
            }
        })
    }

    /**
     * Sends the read request for one work comment; success carries no data, only the fact that the
     * call did not throw.
     */
    fun readWorkComment(context: Context, commentId: Long) =
        liveData<Resource<Nothing?>>(Dispatchers.IO) {
            emit(Resource.loading(null))
            try {
                val id = AccountUtils.getCurrentAccountId(context)
                val token = AccountUtils.getCurrentAccountToken(context)
                    ?: throw ErrorGettingTokenException()

                communityApi.readWorkComment(token, id, commentId)

                emit(Resource.success(null))
            } catch (e: Exception) {
                e.printStackTrace()
                emit(Resource.error("Network Error"))
            }
        }

    /**
     * Same pattern as readWorkComment, for a comment on a comment.
     */
    fun readCommentComment(context: Context, commentId: Long) =
        liveData<Resource<Nothing?>>(Dispatchers.IO) {
            emit(Resource.loading(null))
            try {
                val id = AccountUtils.getCurrentAccountId(context)
                val token = AccountUtils.getCurrentAccountToken(context)
                    ?: throw ErrorGettingTokenException()

                communityApi.readCommentComment(token, id, commentId)

                emit(Resource.success(null))
            } catch (e: Exception) {
                e.printStackTrace()
                emit(Resource.error("Network Error"))
            }
        }

    /**
     * Same pattern, keyed by the comment-like id.
     */
    fun readCommentLike(context: Context, commentLikeId: Long) =
        liveData<Resource<Nothing?>>(Dispatchers.IO) {
            emit(Resource.loading(null))
            try {
                val id = AccountUtils.getCurrentAccountId(context)
                val token = AccountUtils.getCurrentAccountToken(context)
                    ?: throw ErrorGettingTokenException()

                communityApi.readCommentLike(token, id, commentLikeId)

                emit(Resource.success(null))
            } catch (e: Exception) {
                e.printStackTrace()
                emit(Resource.error("Network Error"))
            }
        }

    /**
     * Marks a favorite as read; it needs both the work id and the collector's id.
     */
    fun readWorkCollect(context: Context, pepperWorkId: Long, collectorId: Long) = liveData<Resource<Nothing?>>(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            val id = AccountUtils.getCurrentAccountId(context)
            val token = AccountUtils.getCurrentAccountToken(context)
                ?: throw ErrorGettingTokenException()

            communityApi.readWorkCollect(token, id, pepperWorkId, collectorId)

            emit(Resource.success(null))
        } catch (e: Exception) {
            e.printStackTrace()
            emit(Resource.error("Network Error"))
        }
    }

    companion object {
        /**
         * Followed shows light grey with dark text and the followed label; not followed shows the
         * primary color with white text and the follow label.
         */
        fun updateButton(button: AppCompatButton, context: Context, followed: Boolean) {
            if (followed) {
                button.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorLightGreyButton
                    )
                )
                button.text = context.getString(R.string.item_friend_followed)
                button.setTextColor(ContextCompat.getColor(context, R.color.colorTextBlack54))
            } else {
                button.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
                button.text = context.getString(R.string.item_friend_follow)
                button.setTextColor(ContextCompat.getColor(context, R.color.colorTextWhite))
            }
        }

        /**
         * Picks the subscribed icon when followed and the subscribe icon otherwise.
         */
        fun updateImageView(imageView: AppCompatImageView, context: Context, followed: Boolean) {
            if (followed) {
                imageView.setImageResource(R.drawable.ic_subscribed_24px_light)
            } else {
                imageView.setImageResource(R.drawable.ic_subscribe_24px_light)
            }
        }
    }
}
