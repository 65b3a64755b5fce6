/*
 * Holds the state behind the profile screens: one paged work list per ProfilePagerType, plus the
 * calls that edit or fetch the account's profile. createDataSourceByType builds each list and
 * caches it in typeList, with its factory in factoryMap; the refresh and offset methods reach the
 * current data source through that factory, so they do nothing for a type never built. Each edit
 * or fetch returns a liveData builder that normally emits loading, then one success or error. The
 * uploads run size check, optional compression, upload token, OSS upload, profile refetch, local
 * save and Fresco cache eviction, in that order.
 */
package com.syrino.ringtone.module.profile.viewmodel

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.liveData
import androidx.lifecycle.viewModelScope
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList

import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.facebook.drawee.backends.pipeline.Fresco
import com.syrino.ringtone.R
import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.interfaces.UserApi
import com.syrino.ringtone.api.oss.OssManager
import com.syrino.ringtone.database.AppDatabase
import com.syrino.ringtone.database.entities.PepperProfile
import com.syrino.ringtone.exception.ErrorGettingTokenException
import com.syrino.ringtone.model.account.PepperProfileEx
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.module.common.viewmodel.BaseViewModel
import com.syrino.ringtone.module.profile.datasource.ProfilePagerDataSourceFactory
import com.syrino.ringtone.module.profile.view.ProfilePagerType
import com.syrino.ringtone.module.profile.view.ProfileSource
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.BitmapUtils
import com.syrino.ringtone.utils.LogUtils

import java.io.File

import kotlinx.coroutines.Dispatchers

/**
 * 5 × 1024 × 1024 = 5,242,880 bytes, equal to the literal threshold that changeAvatar and
 * changeBackground compare against.
 */
private const val OSS_IMAGE_MAX_SIZE = 1024 * 1024 * 5 //5M

class ProfileViewModel : BaseViewModel() {
    /**
     * Defaults to ME; UserFragment sets it to ME before creating its pages.
     */
    var source: ProfileSource = ProfileSource.ME

    /**
     * typeList and factoryMap are written together in createDataSourceByType, so a type has both
     * entries or neither.
     */
    private val typeList = HashMap<ProfilePagerType, LiveData<PagedList<PepperWork>>>()
    private val factoryMap = HashMap<ProfilePagerType, ProfilePagerDataSourceFactory>()

    /**
     * Returned as the mutable object by isRefreshList(), so callers can both read and write it.
     */
    private val isRefreshList = MutableLiveData(false)
    val selectedMusicPosition = MutableLiveData<Int>()

    /**
     * Created once per view model instance; changeBackground uses it to request the upload token.
     */
    protected val userApi: UserApi = ApiClient.createService(UserApi::class.java)

    // One "list is empty" flag per pager type
    val listSizeLessThanZero: HashMap<ProfilePagerType, MutableLiveData<Boolean>> =
        object : HashMap<ProfilePagerType, MutableLiveData<Boolean>>() {
            // Pre-filled with false for every enum value, so each type has a flag before its list
            // is built, and the boundary callbacks only post to existing entries.
            init {
                ProfilePagerType.values().forEach { put(it, MutableLiveData(false)) }
            }
        }

    /**
     * Starts null; updateCropResult writes the value and observers of cropResult read it.
     */
    private val _cropResult = MutableLiveData<Uri?>(null)
    val cropResult: LiveData<Uri?> = _cropResult

    private val _refreshUserProfile = MutableLiveData<Boolean>(false)
    /**
     * Read-only view returned by hasRefreshUserProfile; only setRefreshUserProfile writes the
     * backing value.
     */
    private val refreshUserProfile: LiveData<Boolean> = _refreshUserProfile

    fun getCurrentProfile(context: Context) = AccountUtils.getCurrentAccountProfile(context)

    fun isRefreshList() = isRefreshList

    fun hasRefreshUserProfile() = refreshUserProfile

    /**
     * Uses setValue, so it must be called on the main thread.
     */
    fun setRefreshUserProfile(hasRefresh: Boolean) {
        _refreshUserProfile.value = hasRefresh
    }

    /**
     * Emits loading first. If uri.path is null the block ends there, with no success or error
     * emitted.
     */
    fun changeAvatar(context: Context, uri: Uri): LiveData<Resource<String>> = liveData(Dispatchers.IO) {
        LogUtils.d("Change Avatar Request")
        emit(Resource.loading(null))
        uri.path?.let {
            val file = File(it)
            var fileSize = file.length()
            // The suffix is the text after the last dot, e.g. "/x/photo.png" gives "png"; with no
            // dot lastIndexOf is -1, so the whole path is taken.
            var suffix = it.substring(it.lastIndexOf(".") + 1)
            var uploadUri = uri
            LogUtils.d("File size: $fileSize, suffix: $suffix")
            // Compress images larger than 5 MB before requesting the upload token
            if (fileSize > 5242880) {
                val resultFile = File.createTempFile("avatar", ".jpg")
                val resultPath = resultFile.canonicalPath
                val bitmap = BitmapFactory.decodeFile(it)
                // If compressBitmap reports failure, the original size, suffix and Uri are
                // uploaded unchanged.
                if (BitmapUtils.compressBitmap(bitmap, resultPath, 80)) {
                    fileSize = resultFile.length()
                    // createTempFile was given ".jpg", so after compression the suffix is always
                    // "jpg".
                    suffix = resultPath.substring(resultPath.lastIndexOf(".") + 1)
                    uploadUri = Uri.fromFile(resultFile)
                    LogUtils.d("Compressed File size: $fileSize, suffix: $suffix")
                }
            }
            // A null token skips all network work and emits the token error.
            val token = AccountUtils.getCurrentAccountToken(context)
            val accountId = AccountUtils.getCurrentAccountId(context)
            if (token != null) {
                try {
                    // The token is requested with the final size and suffix, so after compression
                    // the server sees the compressed file's values.
                    val avatarToken =
                        accountApi.getAvatarStsTokenByAccountId(token, accountId, fileSize, suffix)
                    val ossManager = OssManager(context, avatarToken.endPoint, avatarToken)
                    // The upload gets an empty progress callback, so no progress is reported.
                    ossManager.updateAvatar(
                        uploadUri, accountId, OSSProgressCallback { _, _, _ -> }
                    )
                    // The profile is fetched again after the upload, so the saved copy and the
                    // emitted value carry the avatar URL the server now holds.
                    val profile = accountApi.findPepperProfileByAccountId(token, accountId)
                    AccountUtils.saveProfileEx(profile, context)
                    // Evicting that URL from Fresco's caches makes image views fetch it anew, so
                    // an unchanged URL does not keep showing the old picture.
                    Fresco.getImagePipeline().evictFromCache(
                        Uri.parse(profile.pepperProfile.account.avatar)
                    )
                    emit(Resource.success(profile.pepperProfile.account.avatar))
                } catch (e: Exception) {
                    e.printStackTrace()
                    emit(Resource.error("Network Error"))
                }
            } else {
                emit(Resource.error("Error getting token"))
            }
        }
    }

    /**
     * Follows the same steps as changeAvatar, except that the upload token comes from userApi,
     * whose response is checked, and the whole PepperProfile is emitted.
     */
    fun changeBackground(context: Context, uri: Uri): LiveData<Resource<PepperProfile>> =
        liveData(Dispatchers.IO) {
            LogUtils.d("Change Background Request")
            emit(Resource.loading(null))
            uri.path?.let {
                val file = File(it)
                var fileSize = file.length()
                var suffix = it.substring(it.lastIndexOf(".") + 1)
                var uploadUri = uri
                LogUtils.d("File size: $fileSize, suffix: $suffix")
                // Compress images larger than 5 MB before requesting the upload token
                if (fileSize > 5242880) {
                    val resultFile = File.createTempFile("background", ".jpg")
                    val resultPath = resultFile.canonicalPath
                    val bitmap = BitmapFactory.decodeFile(it)
                    if (BitmapUtils.compressBitmap(bitmap, resultPath, 80)) {
                        fileSize = resultFile.length()
                        suffix = resultPath.substring(resultPath.lastIndexOf(".") + 1)
                        uploadUri = Uri.fromFile(resultFile)
                        LogUtils.d("Compressed File size: $fileSize, suffix: $suffix")
                    }
                }
                val token = AccountUtils.getCurrentAccountToken(context)
                val accountId = AccountUtils.getCurrentAccountId(context)
                if (token != null) {
                    try {
                        val avatarTokenResp = userApi.getStsToken(fileSize, suffix, accountId)
                        // Only code 0 counts as success; any other code, or a null result below,
                        // emits an error and returns from the builder.
                        if (avatarTokenResp.code != 0) {
                            emit(Resource.error("Network Error"))
                            return@liveData
                        }
                        val avatarToken = avatarTokenResp.result ?: run {
                            emit(Resource.error("Network Error"))
                            return@liveData
                        }
                        val ossManager = OssManager(context, avatarToken.endPoint, avatarToken)
                        ossManager.updateHomeBackground(
                            uploadUri, accountId, OSSProgressCallback { _, _, _ -> }
                        )
                        val profile = accountApi.findPepperProfileByAccountId(token, accountId)
                        AccountUtils.saveProfileEx(profile, context)
                        // The background URL, not the avatar, is evicted here.
                        Fresco.getImagePipeline().evictFromCache(
                            Uri.parse(profile.pepperProfile.account.bgUrl)
                        )
                        emit(Resource.success(profile.pepperProfile))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        emit(Resource.error("Network Error"))
                    }
                } else {
                    emit(Resource.error("Error getting token"))
                }
            }
        }

    /**
     * Reads the current PagedList's snapshot and drops deleted items; null when no list was built
     * for the type or it has no value yet. Example: 10 loaded items with 2 deleted give a list of
     * 8.
     */
    fun getCurrentList(type: ProfilePagerType): List<PepperWork>? {
        return typeList[type]?.value?.snapshot()?.filter {
            !it.deleted
        }
    }

    /**
     * With isRefresh false a cached list is returned as is; otherwise a new factory and LiveData
     * replace the cached pair. Observers of a previous LiveData keep that one, so they must
     * observe the returned one to see the rebuilt list.
     */
    fun createDataSourceByType(
        context: Context,
        accountId: Long,
        type: ProfilePagerType,
        isRefresh: Boolean = false
    ): LiveData<PagedList<PepperWork>> {
        if (!isRefresh && typeList[type] != null) {
            return typeList[type]!!
        }
        val factory = ProfilePagerDataSourceFactory(
            context,
            type,
            accountId,
            workApi,
            viewModelScope
        )
        // The first load asks for about 20 items and later loads take 5 each; without
        // placeholders, the snapshot size equals the number of items loaded.
        val config = PagedList.Config.Builder()
            .setPageSize(5)
            .setInitialLoadSizeHint(20)
            .setEnablePlaceholders(false)
            .build()
        val pagedList = LivePagedListBuilder(factory, config)
            .setBoundaryCallback(object : PagedList.BoundaryCallback<PepperWork>() {
                override fun onItemAtFrontLoaded(itemAtFront: PepperWork) {
                    super.onItemAtFrontLoaded(itemAtFront)
                    listSizeLessThanZero[type]?.postValue(false)
                }

                override fun onItemAtEndLoaded(itemAtEnd: PepperWork) {
                    super.onItemAtEndLoaded(itemAtEnd)
                    listSizeLessThanZero[type]?.postValue(false)
                }

                override fun onZeroItemsLoaded() {
                    super.onZeroItemsLoaded()
                    listSizeLessThanZero[type]?.postValue(true)
                }
            })
            .build()
        typeList[type] = pagedList
        factoryMap[type] = factory
        return pagedList
    }

    /**
     * The offset is reset before invalidate, so the reset is already in place for the reload that
     * invalidate triggers. Success is emitted right after invalidate, without waiting for the
     * reload; with no factory for the type nothing is reset, yet success is still emitted.
     */
    fun refreshProfilePagerDataSource(type: ProfilePagerType) = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        factoryMap[type]?.workSource?.value?.resetOffset()
        factoryMap[type]?.workSource?.value?.invalidate()
        emit(Resource.success(null))
    }

    /**
     * A missing token throws ErrorGettingTokenException, which the general catch turns into an
     * error carrying its message, or "" if there is none. On success the server's copy of the
     * deleted work is emitted.
     */
    fun deletePepperWork(context: Context, workId: Long): LiveData<Resource<PepperWork>> =
        liveData(Dispatchers.IO) {
            emit(Resource.loading(null))
            try {
                val accountId = AccountUtils.getCurrentAccountId(context)
                val token = AccountUtils.getCurrentAccountToken(context)
                    ?: throw ErrorGettingTokenException()
                val workApi = this@ProfileViewModel.workApi
                val createDetailResp = workApi.deletePepperWorkByPepperWorkId(token, accountId, workId)
                emit(Resource.success(createDetailResp.pepperWork.toPepperWork()))
            } catch (e: Exception) {
                e.printStackTrace()
                emit(Resource.error(e.message ?: ""))
            }
        }

    /**
     * Token failures emit the exception's message; every other failure emits the localized network
     * error string.
     */
    fun getProfileByAccountId(
        context: Context,
        accountId: Long
    ): LiveData<Resource<PepperProfileEx>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            val token = AccountUtils.getCurrentAccountToken(context)
                ?: throw ErrorGettingTokenException()
            val profileEx = accountApi.findPepperProfileByAccountId(token, accountId)
            // The own profile, e.g. fetched by the level-up popup, refreshes the stored one.
            if (accountId == AccountUtils.getCurrentAccountId(context)) AccountUtils.saveProfileEx(profileEx, context)
            emit(Resource.success(profileEx))
        } catch (e: ErrorGettingTokenException) {
            emit(Resource.error(e.message ?: ""))
        } catch (e: Exception) {
            emit(Resource.error(context.getString(R.string.error_network_error)))
        }
    }

    /**
     * The server is updated first, and the local profile row changes only when that call returns
     * without throwing. If AppDatabase.getInstance gives null, the local update is skipped and
     * success is still emitted.
     */
    fun saveProfileSignature(
        context: Context,
        profile: PepperProfile,
        signature: String
    ) = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            val token = AccountUtils.getCurrentAccountToken(context)
            if (token == null) {
                emit(Resource.error("Error getting token"))
                return@liveData
            }
            val accountApi = this@ProfileViewModel.accountApi
            accountApi.savePepperSignatureByAccountId(token, profile.accountId, signature)
            val db = AppDatabase.getInstance(context)
            // copy keeps every other field of the passed profile; only the signature changes.
            val newProfile = profile.copy(signature = signature)
            db?.profileDao()?.updateCurrentProfile(profile.accountId, newProfile)
            emit(Resource.success(null))
        } catch (e: Exception) {
            emit(Resource.error(context.getString(R.string.error_network_error)))
        }
    }

    /**
     * Validation runs before loading, so a blank name emits only the error. isBlank already covers
     * the empty case: "" and "  " are both rejected.
     */
    fun saveProfileNickName(
        context: Context,
        profile: PepperProfile,
        nickname: String
    ) = liveData {
        if (nickname.isEmpty() || nickname.isBlank()) {
            emit(Resource.error(context.getString(R.string.error_name_empty)))
            return@liveData
        }
        emit(Resource.loading(null))
        try {
            val token = AccountUtils.getCurrentAccountToken(context)
            if (token == null) {
                emit(Resource.error("Error getting token"))
                return@liveData
            }
            val accountApi = this@ProfileViewModel.accountApi
            accountApi.saveNameByAccountId(token, profile.accountId, nickname)
            val db = AppDatabase.getInstance(context)
            // The new name goes into a copy of the nested account, and then into a copy of the
            // profile that holds it.
            val account = profile.account.copy(name = nickname)
            val newProfile = profile.copy(account = account)
            db?.profileDao()?.updateCurrentProfile(profile.accountId, newProfile)
            emit(Resource.success(null))
        } catch (e: Exception) {
            emit(Resource.error(context.getString(R.string.error_network_error)))
        }
    }

    /**
     * Adds 1 to the offset of the type's current data source; has no effect if no list was built
     * for that type.
     */
    fun adjustListOffset(type: ProfilePagerType) {
        factoryMap[type]?.workSource?.value?.addOffset(1)
    }

    /**
     * Counts the unfiltered snapshot, deleted items included: with 10 loaded and 2 deleted it
     * returns 10, where getCurrentList gives 8.
     */
    fun gerCurrentListSize(type: ProfilePagerType): Int? {
        return typeList[type]?.value?.snapshot()?.size
    }

    /**
     * Unfiltered snapshot, unlike getCurrentList; null when no list was built or loaded for the
     * type.
     */
    fun gerCurrentList(type: ProfilePagerType): List<PepperWork>? {
        return typeList[type]?.value?.snapshot()
    }

    /**
     * Uses setValue, so it must be called on the main thread.
     */
    fun updateCropResult(uri: Uri) {
        _cropResult.value = uri
    }

    override fun onCleared() {
        super.onCleared()
        LogUtils.d("Profile Model destroyed")
    }
}
