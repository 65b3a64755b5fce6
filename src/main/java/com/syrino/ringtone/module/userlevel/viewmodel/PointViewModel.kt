/*
 * Turns calls on the shared UserApi service into observable LiveData streams of Resource values
 * for the points, level, check-in, privilege and pendant screens. Each public method builds its
 * own liveData block on the IO dispatcher. That block emits a loading value, reads the current
 * account id and token from AccountUtils where the endpoint needs them, and calls the API. A
 * response code of 0 maps to success and any other code to an error. Any exception ends in a final
 * error carrying the localized network-error string. Nothing is cached between calls, so each call
 * yields a separate LiveData and its own request.
 */
package com.syrino.ringtone.module.userlevel.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.syrino.ringtone.R
import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.interfaces.UserApi
import com.syrino.ringtone.exception.ErrorGettingTokenException
import com.syrino.ringtone.model.base.user.MusicTrace
import com.syrino.ringtone.model.base.user.PointTask
import com.syrino.ringtone.model.base.user.UserLevel
import com.syrino.ringtone.model.base.user.UserLevelDetail
import com.syrino.ringtone.model.base.user.UserPendant
import com.syrino.ringtone.model.base.user.UserPrivilege
import com.syrino.ringtone.utils.AccountUtils
import kotlinx.coroutines.Dispatchers

/**
 * Apart from the service handle and pendantUrl it holds no state, so the request methods can be
 * called in any order; only the Context passed in ties them to the signed-in account.
 */
class PointViewModel: ViewModel() {

    /**
     * Created once per ViewModel instance and shared by every method below.
     */
    private val userApi: UserApi = ApiClient.createService(UserApi::class.java)
    val pendantUrl = MutableLiveData<String>("")

    fun getUserFootMark(context: Context): LiveData<Resource<List<MusicTrace>>>
    = liveData(Dispatchers.IO) {
        // Observers see loading first, then exactly one of success, server error or network error,
        // because every later path ends in a single emit followed by a return or the end of the
        // block.
        emit(Resource.loading(null))
        try {
            val accountId = AccountUtils.getCurrentAccountId(context)
            // A null token throws here. In this method and getDailyMission only the generic catch
            // surrounds it, so a missing token reaches observers as the network-error string
            // rather than a separate message.
            val token: String = AccountUtils.getCurrentAccountToken(context) ?: throw ErrorGettingTokenException()
            val response = userApi.getUserFootMark(token, accountId)
            try {
                // Only code 0 counts as success: a response with code 0 emits
                // Resource.success(result), while any other code emits the server's message as the
                // error text.
                if (response.code == 0) {
                    emit(Resource.success(response.result))
                } else {
                    emit(Resource.error(response.message.toString()))
                }
                // Skips the fallback emit below once a server reply has been turned into a result.
                return@liveData
            } catch (e: Exception){

            }
        } catch (e: Exception){

        }
        // Reached only when an exception escaped the request, such as a failed call or a missing
        // token. The text comes from app resources, which is why every method takes a Context even
        // when the endpoint needs no account.
        emit(Resource.error(context.resources.getString(R.string.error_network_error)))
    }



    /**
     * Same flow as getUserFootMark, with the account id read before the token, so a failure in
     * either AccountUtils read ends in the network-error result.
     */
    fun getDailyMission(context: Context): LiveData<Resource<List<PointTask>>>
    = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            val accountId = AccountUtils.getCurrentAccountId(context)
            val token: String = AccountUtils.getCurrentAccountToken(context) ?: throw ErrorGettingTokenException()
            val response = userApi.getDailyMission(token, accountId)
            try {
                if (response.code == 0) {
                    emit(Resource.success(response.result))
                } else {
                    emit(Resource.error(response.message.toString()))
                }
                return@liveData
            } catch (e: Exception){

            }
        } catch (e: Exception){

        }
        emit(Resource.error(context.resources.getString(R.string.error_network_error)))
    }

    /**
     * The only method here that sends neither token nor account id; the Context is used just to
     * look up the network-error string.
     */
    fun getLevelRights(context: Context): LiveData<Resource<List<UserPrivilege>>>
    = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            val response = userApi.getLevelRights()
            try {
                if (response.code == 0) {
                    emit(Resource.success(response.result))
                } else {
                    emit(Resource.error(response.message.toString()))
                }
                return@liveData
            } catch (e: Exception){

            }
        } catch (e: Exception){

        }
        // Any exception thrown by getLevelRights lands here, since no token step runs before it.
        emit(Resource.error(context.resources.getString(R.string.error_network_error)))
    }

    /**
     * Reads the token before the account id, unlike the first two methods; a missing token still
     * ends in the network-error result because only a generic catch surrounds it.
     */
    fun dailyCheckIn(context: Context): LiveData<Resource<UserLevelDetail>>
    = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            val token: String = AccountUtils.getCurrentAccountToken(context) ?: throw ErrorGettingTokenException()
            val accountId = AccountUtils.getCurrentAccountId(context)
            // Named arguments bind the token to the authorization parameter and the account id to
            // userId.
            val response = userApi.dailyCheckIn(authorization = token, userId = accountId)
            try {
                // Every code produces a value here. Code 1010 is reported as the
                // fixed string "repeat" instead of the server message, so observers can match on
                // that exact text.
                when (response.code){
                    // Success carries a UserLevelDetail, the same type getUserLevelDetail returns,
                    // so observers can show level data straight from the check-in reply.
                    0 -> emit(Resource.success(response.result))
                    1000 -> emit(Resource.error(response.message.toString()))
                    1010 -> emit(Resource.error("repeat"))
                    else -> emit(Resource.error(response.message.toString()))
                }
                // This return runs for every code, so the network
                // error emit below is skipped whenever the request itself succeeded.
                return@liveData
            } catch (e: Exception){

            }
        } catch (e: Exception){

        }
        // Network fallback, reached only after one of the swallowed exceptions.
        emit(Resource.error(context.resources.getString(R.string.error_network_error)))
    }

    /**
     * pendantType is passed to the API unchanged. This method and those after it answer a missing
     * token with their own fixed literal message instead of the network-error string.
     */
    fun getPendantsByType(
        context: Context,
        pendantType: Int
    ): LiveData<Resource<List<UserPendant>>>
    = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            // Throwing here jumps to the outer ErrorGettingTokenException handler, which emits the
            // fixed message and returns, so the network-error emit at the end is skipped.
            val token: String = AccountUtils.getCurrentAccountToken(context)
                ?: throw ErrorGettingTokenException()
            val accountId = AccountUtils.getCurrentAccountId(context)
            val response = userApi.getPendants(token, accountId, pendantType)

            try {
                if (response.code == 0) {
                    emit(Resource.success(response.result))
                } else {
                    emit(Resource.error(response.message.toString()))
                }
                return@liveData
            } catch (e: ErrorGettingTokenException) {
                emit(Resource.error("用户验证失败"))
                return@liveData
            } catch (e: Exception) {
            }
        } catch (e: ErrorGettingTokenException) {
            // This specific handler is listed before the generic Exception catch. Otherwise a
            // token failure would fall through to the network-error result.
            emit(Resource.error("用户验证失败"))
            return@liveData
        } catch (e: Exception) {
        }
        // Reached for any other failure, such as an exception thrown by getPendants itself.
        emit(Resource.error(context.resources.getString(R.string.error_network_error)))
    }

    /**
     * The result is typed Any, so observers receive whatever the server returned without it being
     * mapped to a model class.
     */
    fun updatePendant(context: Context, pendantId: Int): LiveData<Resource<Any>>
    = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            val token: String = AccountUtils.getCurrentAccountToken(context)
                ?: throw ErrorGettingTokenException()
            val accountId = AccountUtils.getCurrentAccountId(context)
            // Arguments go in the same order as in getPendants: token, account id, then the value
            // that picks the item.
            val response = userApi.updatePendant(token, accountId, pendantId)

            try {
                if (response.code == 0) {
                    emit(Resource.success(response.result))
                } else {
                    emit(Resource.error(response.message.toString()))
                }
                return@liveData
            } catch (e: ErrorGettingTokenException) {
                emit(Resource.error("用户验证失败"))
                return@liveData
            } catch (e: Exception) {
            }
        } catch (e: ErrorGettingTokenException) {
            emit(Resource.error("用户验证失败"))
            return@liveData
        } catch (e: Exception) {
        }
        emit(Resource.error(context.resources.getString(R.string.error_network_error)))
    }

    /**
     * Follows updatePendant step for step, calling removePendant with the token, account id and
     * pendant id in the same order.
     */
    fun removePendant(context: Context, pendantId: Int): LiveData<Resource<Any>>
    = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            val token: String = AccountUtils.getCurrentAccountToken(context)
                ?: throw ErrorGettingTokenException()
            val accountId = AccountUtils.getCurrentAccountId(context)
            // A non-zero code, such as a pendant the server rejects, surfaces as the server
            // message and not as the network-error string.
            val response = userApi.removePendant(token, accountId, pendantId)

            try {
                if (response.code == 0) {
                    emit(Resource.success(response.result))
                } else {
                    emit(Resource.error(response.message.toString()))
                }
                return@liveData
            } catch (e: ErrorGettingTokenException) {
                emit(Resource.error("用户验证失败"))
                return@liveData
            } catch (e: Exception) {
            }
        } catch (e: ErrorGettingTokenException) {
            emit(Resource.error("用户验证失败"))
            return@liveData
        } catch (e: Exception) {
        }
        emit(Resource.error(context.resources.getString(R.string.error_network_error)))
    }

    /**
     * Returns the same detail type as dailyCheckIn's success value, fetched without performing a
     * check-in.
     */
    fun getUserLevelDetail(context: Context): LiveData<Resource<UserLevelDetail>>
    = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            val token: String = AccountUtils.getCurrentAccountToken(context)
                ?: throw ErrorGettingTokenException()
            val accountId = AccountUtils.getCurrentAccountId(context)
            val response = userApi.getUserLevelDetail(token, accountId)

            try {
                if (response.code == 0) {
                    emit(Resource.success(response.result))
                } else {
                    emit(Resource.error(response.message.toString()))
                }
                return@liveData
            } catch (e: ErrorGettingTokenException) {
                emit(Resource.error("用户验证失败"))
                return@liveData
            } catch (e: Exception) {
            }
        } catch (e: ErrorGettingTokenException) {
            emit(Resource.error("用户验证失败"))
            return@liveData
        } catch (e: Exception) {
        }
        emit(Resource.error(context.resources.getString(R.string.error_network_error)))
    }

    /**
     * Returns the UserLevel summary for the signed-in account, using the same token-first flow and
     * fixed token-failure message as the pendant methods.
     */
    fun getCurrentUserLevel(context: Context): LiveData<Resource<UserLevel>>
    = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            val token: String = AccountUtils.getCurrentAccountToken(context)
                ?: throw ErrorGettingTokenException()
            val accountId = AccountUtils.getCurrentAccountId(context)
            val response = userApi.getCurrentUserLevel(token, accountId)

            try {
                if (response.code == 0) {
                    emit(Resource.success(response.result))
                } else {
                    emit(Resource.error(response.message.toString()))
                }
                return@liveData
            } catch (e: ErrorGettingTokenException) {
                emit(Resource.error("用户验证失败"))
                return@liveData
            } catch (e: Exception) {
            }
        } catch (e: ErrorGettingTokenException) {
            emit(Resource.error("用户验证失败"))
            return@liveData
        } catch (e: Exception) {
        }
        emit(Resource.error(context.resources.getString(R.string.error_network_error)))
    }

    /**
     * Unlike getLevelRights, which sends no credentials, this sends the token and account id and
     * returns PrivilegeDetail entries rather than UserPrivilege groups.
     */
    fun getAvailableRights(context: Context): LiveData<Resource<List<UserPrivilege.PrivilegeDetail>>>
    = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            val token: String = AccountUtils.getCurrentAccountToken(context)
                ?: throw ErrorGettingTokenException()
            val accountId = AccountUtils.getCurrentAccountId(context)
            val response = userApi.getAvailableRights(token, accountId)

            try {
                if (response.code == 0) {
                    emit(Resource.success(response.result))
                } else {
                    emit(Resource.error(response.message.toString()))
                }
                return@liveData
            } catch (e: ErrorGettingTokenException) {
                emit(Resource.error("用户验证失败"))
                return@liveData
            } catch (e: Exception) {
            }
        } catch (e: ErrorGettingTokenException) {
            emit(Resource.error("用户验证失败"))
            return@liveData
        } catch (e: Exception) {
        }
        // Last-resort error for this method, matching the fallback in every other method.
        emit(Resource.error(context.resources.getString(R.string.error_network_error)))
    }


}
