/*
 * Backs the profile-setup and profile-editing screens: it holds the user's picked birthday,
 * gender, nickname, motto and tag selections, and wraps each server call in a LiveData that emits
 * loading, then success or error. The two tag lists feed counters, and the counters feed
 * ableToSubmit, so the UI can enable its buttons as the selections change. The save methods read
 * the account token from AccountUtils, call AccountApi or PepperWorkApi on the IO dispatcher (one
 * uses the builder's default context), and on success several also write the changed fields into
 * the local profile table. Default arguments take nickname, motto and gender at call time, so the
 * UI must set these before calling the save methods.
 */
package com.syrino.ringtone.module.login.viewmodel

import android.content.Context
import android.net.Uri
import android.text.format.DateFormat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.facebook.drawee.backends.pipeline.Fresco
import com.syrino.ringtone.R
import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.interfaces.AccountApi
import com.syrino.ringtone.api.interfaces.PepperWorkApi
import com.syrino.ringtone.api.oss.OssManager
import com.syrino.ringtone.database.AppDatabase
import com.syrino.ringtone.database.entities.PepperProfile
import com.syrino.ringtone.exception.ErrorGettingTokenException
import com.syrino.ringtone.model.account.PepperMusicPreference
import com.syrino.ringtone.model.account.PepperPortrait
import com.syrino.ringtone.model.account.PepperProfileEx
import com.syrino.ringtone.model.work.PepperWorkEx
import com.syrino.ringtone.module.common.viewmodel.DatePickerViewModel
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.LogUtils
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.Dispatchers

/**
 * Implements DatePickerViewModel so a shared date picker can push the chosen day into birthDay.
 */
class UserPortraitViewModel : ViewModel(), DatePickerViewModel {
    /**
     * Uses postValue, so the new date reaches observers and birthDay.value only after the main
     * thread runs the posted task, not at once.
     */
    override fun setDate(date: Calendar) {
        _birthDay.postValue(date)
    }

    /**
     * Read as the default name by saveProfileNickName and saveAccountAndProfileDetails when no
     * name argument is passed.
     */
    var nickname: String = ""
    /**
     * Read as the default signature by saveProfileSignature and saveAccountAndProfileDetails.
     */
    var motto: String = ""
    /**
     * Read-only view of _birthDay; a null value makes saveAccountAndProfileDetails send
     * "0001-01-01".
     */
    val birthDay: LiveData<Calendar> get() = _birthDay
    private val _birthDay: MutableLiveData<Calendar> = MutableLiveData()
    /**
     * Starts as MALE through postValue, so gender.value stays null until the posted task runs on
     * the main thread.
     */
    val gender: MutableLiveData<Gender> = MutableLiveData<Gender>().apply {
        postValue(Gender.MALE)
    }
    private val accountApi: AccountApi = ApiClient.createService(AccountApi::class.java)
    /**
     * The tags the user picked for music preferences; replacing the list updates
     * preferenceListCount.
     */
    val uploadPreferenceList: MutableLiveData<List<String>> = MutableLiveData()
    val preferenceListCount: MediatorLiveData<Int> = MediatorLiveData()
    /**
     * The portrait tags the user picked; replacing the list updates portraitListCount.
     */
    val uploadPortraitList: MutableLiveData<List<String>> = MutableLiveData()
    val portraitListCount: MediatorLiveData<Int> = MediatorLiveData()
    /**
     * first is true once at least three preference tags are picked, second once at least one
     * portrait tag is picked.
     */
    val ableToSubmit: MediatorLiveData<Pair<Boolean, Boolean>> = MediatorLiveData()

    /**
     * Used only by getColdStartPepperWork; every other call goes through accountApi.
     */
    protected val workApi: PepperWorkApi = ApiClient.createService(PepperWorkApi::class.java)

    init {
        // 初始化数据
        uploadPreferenceList.postValue(listOf())
        // The empty lists are posted, while the counters below are set at once, so the counters
        // already read 0 before any list update arrives.
        uploadPortraitList.postValue(listOf())
        // 初始化checker
        preferenceListCount.value = 0
        portraitListCount.value = 0
        // Must hold a value before the sources below run, because both read ableToSubmit.value!!
        // to keep the half they do not own.
        ableToSubmit.value = Pair(first = false, second = false)
        // 绑定事件
        preferenceListCount.addSource(uploadPreferenceList) { newList ->
            preferenceListCount.postValue(newList.size)
        }
        // MediatorLiveData sources are only watched while the mediator has an active observer, so
        // the counts stay stale if nothing observes them.
        portraitListCount.addSource(uploadPortraitList) { newList ->
            portraitListCount.postValue(newList.size)
        }
        // Rewrites only the second flag and copies the first from the current value; for example,
        // with a portrait count of 1 and a prior (true, false), the result is (true, true).
        ableToSubmit.addSource(portraitListCount) {
            ableToSubmit.postValue(Pair(ableToSubmit.value!!.first, it >= 1))
        }
        // Preference threshold: a count of 2 gives first = false and a count of 3 gives true;
        // second is left as it was.
        ableToSubmit.addSource(preferenceListCount) {
            ableToSubmit.postValue(Pair(it >= 3, ableToSubmit.value!!.second))
        }
    }

    /**
     * Each call starts a new request; the LiveData emits loading, then the tag map or "Network
     * Error".
     */
    fun getPreferenceTags(): LiveData<Resource<Map<String, String>>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(data = null))
        try {
            val avaliableTags = accountApi.getMusicPreferenceTags()
            emit(Resource.success(data = avaliableTags))
        } catch (exception: Exception) {
            emit(Resource.error(data = null, msg = "Network Error"))
            exception.printStackTrace()
        }
    }

    /**
     * The server returns a list of maps; each tag is taken as the first value of its map.
     */
    fun getPortraitTags(): LiveData<Resource<List<String>>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(data = null))
        try {
            // A map with no values makes the [0] index throw; the catch below turns that into
            // "Network Error" for the whole list.
            val avaliableTags = accountApi.getPortraitTags().map {
                it.values.toList()[0]
            }
            emit(Resource.success(data = avaliableTags))
        } catch (exception: Exception) {
            emit(Resource.error(data = null, msg = "Network Error"))
            exception.printStackTrace()
        }
    }

    /**
     * Sends the picked preference tags as one comma-joined string; for example, ["a","b","c"] is
     * sent as "a,b,c".
     */
    fun savePreferenceTags(context: Context): LiveData<Resource<PepperMusicPreference>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(data = null))
        // A null list yields "Selection Error"; an empty list is still sent, as an empty string.
        uploadPreferenceList.value?.let { preferenceList ->
            try {
                // A missing token throws here and lands in the same catch, so the caller sees
                // "Network Error", not a token error.
                val currentToken = AccountUtils.getCurrentAccountToken(context) ?:
                        throw ErrorGettingTokenException()
                val currentUserId = AccountUtils.getCurrentAccountId(context)
                val postList = preferenceList.joinToString(",")
                val pepperMusicPreference = accountApi.savePepperMusicPreferences(
                    authorization = currentToken,
                    accountId = currentUserId,
                    preferences = postList
                ).pepperMusicPreference
                emit(Resource.success(data = pepperMusicPreference))
            } catch (exception: Exception) {
                emit(Resource.error(data = null, msg = "Network Error"))
                exception.printStackTrace()
            }
        } ?: emit(Resource.error(data = null, msg = "Selection Error"))
    }

    /**
     * Same flow as savePreferenceTags, but sends uploadPortraitList and returns the saved
     * portrait.
     */
    fun savePortraitTags(context: Context): LiveData<Resource<PepperPortrait>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(data = null))
        uploadPortraitList.value?.let { preferenceList ->
            try {
                val currentToken = AccountUtils.getCurrentAccountToken(context) ?:
                    throw ErrorGettingTokenException()
                val currentUserId = AccountUtils.getCurrentAccountId(context)
                val postList = preferenceList.joinToString(",")
                val pepperPortrait = accountApi.savePepperPortrait(
                    authorization = currentToken,
                    accountId = currentUserId,
                    preferences = postList
                ).pepperPortrait
                emit(Resource.success(data = pepperPortrait))
            } catch (exception: Exception) {
                emit(Resource.error(data = null, msg = "Network Error"))
                exception.printStackTrace()
            }
        } ?: emit(Resource.error(data = null, msg = "Selection Error"))
    }

    /**
     * Passes straight through to AccountUtils; no network call.
     */
    fun getCurrentProfile(context: Context) = AccountUtils.getCurrentAccountProfile(context)

    /**
     * Upload order: request an STS token sized for the file, upload through OssManager, fetch the
     * profile again to get the new avatar URL, store it, and clear Fresco's cache for that URL.
     */
    fun changeAvatar(context: Context, uri: Uri): LiveData<Resource<String>> = liveData(Dispatchers.IO) {
        LogUtils.d("Change Avatar Request")
        emit(Resource.loading(null))
        // If uri.path is null, or the token below is null, only loading is emitted and no final
        // result follows.
        uri.path?.let { path ->
            val imageFile: File = File(path)
            val fileSize = imageFile.length()
            // Takes the text after the last dot; with no dot, lastIndexOf gives -1 and the whole
            // path becomes the suffix.
            val fileSuffix = path.substring(path.lastIndexOf(".") + 1)
            LogUtils.d("File size: $fileSize, suffix: $fileSuffix")
            val currentToken: String? = AccountUtils.getCurrentAccountToken(context)
            val currentUserId: Long = AccountUtils.getCurrentAccountId(context)
            currentToken?.let {
                try {
                    val stsToken = accountApi.getAvatarStsTokenByAccountId(
                        authorization = currentToken,
                        accountId = currentUserId,
                        size = fileSize,
                        suffix = fileSuffix
                    )
                    // Update Url
                    val ossManager = OssManager(context, stsToken.endPoint, stsToken)
                    // The progress callback is empty, so upload progress is not reported to the
                    // UI.
                    ossManager.updateAvatar(uri, currentUserId, OSSProgressCallback { _, _, _ -> })
                    val newProfileEx = accountApi.findPepperProfileByAccountId(
                        authorization = currentToken,
                        accountId = currentUserId
                    )
                    AccountUtils.saveProfileEx(newProfileEx, context)
                    val fileUri = Uri.parse(newProfileEx.pepperProfile.account.avatar)
                    val imagePipeline = Fresco.getImagePipeline()
                    // Evicting by URL makes Fresco load the image again instead of showing a
                    // cached copy stored under that URL.
                    imagePipeline.evictFromCache(fileUri)
                    emit(Resource.success(newProfileEx.pepperProfile.account.avatar))
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    emit(Resource.error("Network Error"))
                }
            }
        }
    }

    /**
     * The default signature is read from motto when the method is called, not when the LiveData
     * runs.
     */
    fun saveProfileSignature(context: Context, profile: PepperProfile,
                             signature: String = motto) = liveData(Dispatchers.IO) {
        emit(Resource.loading(data = null))
        try {
            val currentToken = AccountUtils.getCurrentAccountToken(context)
            if (currentToken != null) {
                accountApi.savePepperSignatureByAccountId(
                    authorization = currentToken,
                    accountId = profile.accountId,
                    signature = signature
                )
                // If AppDatabase.getInstance returns null, the local copy is skipped but success
                // is still emitted.
                AppDatabase.getInstance(context)?.profileDao()
                    ?.updateCurrentProfile(profile.accountId, profile.copy(
                        signature = signature
                    ))
                emit(Resource.success(data = null))
            } else {
                emit(Resource.error("Error getting token"))
            }
        } catch (e: Exception) {
            emit(Resource.error(context.getString(R.string.error_network_error)))
        }
    }

    /**
     * Uses liveData with no dispatcher, so this block runs in the builder's default context,
     * unlike the other save methods.
     */
    fun saveProfileNickName(context: Context, profile: PepperProfile,
                            name: String = nickname) = liveData {
        // A blank name is rejected before any loading state or request, so observers see only the
        // error.
        if (name.isBlank()) {
            emit(Resource.error(context.getString(R.string.error_name_empty)))
            return@liveData
        }
        emit(Resource.loading(data = null))
        try {
            val currentToken = AccountUtils.getCurrentAccountToken(context)
            if (currentToken != null) {
                accountApi.saveNameByAccountId(
                    authorization = currentToken,
                    accountId = profile.accountId,
                    userName = name
                )
                // Only account.name changes in the stored copy; the other profile fields are kept
                // from the passed profile.
                AppDatabase.getInstance(context)?.profileDao()
                    ?.updateCurrentProfile(profile.accountId, profile.copy(
                        account = profile.account.copy(name = name)
                    ))
                emit(Resource.success(data = null))
            } else {
                emit(Resource.error("Error getting token"))
            }
        } catch (e: Exception) {
            emit(Resource.error(context.getString(R.string.error_network_error)))
        }
    }

    /**
     * The userGender default unwraps gender.value, so calling without that argument while gender
     * is still null throws at the call site, outside the try.
     */
    fun saveAccountAndProfileDetails(
        context: Context,
        profile: PepperProfile,
        name: String = nickname,
        userGender: String = gender.value!!.value,
        signature: String = motto
    ): LiveData<Resource<PepperProfileEx>> = liveData(Dispatchers.IO){
        emit(Resource.loading(data = null))
        try {
            // Formats the picked date as yyyy-MM-dd; for example, 5 March 1990 becomes
            // "1990-03-05".
            val newBirthday = birthDay.value?.let {
                DateFormat.format(
                    "yyyy-MM-dd",
                    it.time
                ).toString()
            } ?: "0001-01-01"
            LogUtils.d("用户信息：$name $userGender $newBirthday $signature")
            val currentToken = AccountUtils.getCurrentAccountToken(context)
            if (currentToken != null) {
                val pepperProfileEx = accountApi.saveAccountAndProfileDetails(
                    authorization = currentToken,
                    name = name,
                    gender = userGender,
                    birthday = newBirthday,
                    signature = signature,
                    accountId = profile.accountId
                )
                // The local row is rebuilt from the values that were sent, not from the returned
                // pepperProfileEx.
                AppDatabase.getInstance(context)?.profileDao()
                    ?.updateCurrentProfile(profile.accountId, profile.copy(
                        signature = signature,
                        account = profile.account.copy(
                            name = name,
                            birthday = newBirthday,
                            gender = userGender
                        )
                    ))
                emit(Resource.success(data = pepperProfileEx))
            } else {
                emit(Resource.error("Error getting token"))
            }
        } catch (e: Exception) {
            emit(Resource.error(context.getString(R.string.error_network_error)))
        }
    }

    /**
     * Requests a first work matched to the picked preference tags; it uses the same comma-joined
     * list as savePreferenceTags.
     */
    fun getColdStartPepperWork(context: Context): LiveData<Resource<PepperWorkEx>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(data = null))
        uploadPreferenceList.value?.let { preferenceList ->
            try {
                val currentToken = AccountUtils.getCurrentAccountToken(context) ?:
                        throw ErrorGettingTokenException()
                val postList = preferenceList.joinToString(",")
                val currentUserId = AccountUtils.getCurrentAccountId(context)
                val pepperMusicPreference = workApi.getColdStartPepperWork(
                    authorization = currentToken,
                    preferences = postList,
                    accountId = currentUserId
                )
                // The returned work is sent on as it is.
                emit(Resource.success(data = pepperMusicPreference))
            } catch (exception: Exception) {
                emit(Resource.error(data = null, msg = "Network Error"))
                exception.printStackTrace()
            }
        } ?: emit(Resource.error(data = null, msg = "Selection Error"))
    }

}
