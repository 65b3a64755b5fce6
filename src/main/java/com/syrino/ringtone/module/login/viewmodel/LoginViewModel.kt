/*
 * Runs login and account-binding calls against the auth and account services, returning each as a
 * liveData block on the IO dispatcher. Each block first emits loading, then success or error, and
 * turns a thrown exception into an error with the network-error string. Phone login and phone
 * binding send one request that differs only in the third-party auth. WeChat and QQ share logic
 * that, for a user not logged in, saves a returned token and profile through AccountUtils. Result
 * pairs carry a code so callers can tell success, a needed phone binding and a phone conflict
 * apart.
 */
package com.syrino.ringtone.module.login.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.facebook.drawee.backends.pipeline.Fresco
import com.syrino.ringtone.R
import com.syrino.ringtone.api.ApiClient
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.interfaces.AccountApi
import com.syrino.ringtone.api.interfaces.AuthApi
import com.syrino.ringtone.exception.ErrorGettingTokenException
import com.syrino.ringtone.model.auth.AccountToken
import com.syrino.ringtone.model.auth.Auth
import com.syrino.ringtone.model.auth.AuthInfo
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.LogUtils
import kotlinx.coroutines.Dispatchers

/**
 * Compared with response.code; RESP_NEED_BIND_PHONE is never matched against a server code here
 * and only appears as the first value of result pairs.
 */
const val RESP_SUCCESS = 0

const val RESP_NEED_BIND_PHONE = 1

const val RESP_CONFLICT_PHONE = 1106

const val RESP_ERROR_MESSAGE = 2000

const val RESP_SEND_CODE_FREQUENTLY = 1010

class LoginViewModel : ViewModel() {

    private val authApi = ApiClient.createService(AuthApi::class.java)
    private val accountApiService = ApiClient.createService(AccountApi::class.java)

    var isWaiting: Boolean = false

    /**
     * isChecked hands out the MutableLiveData itself, so callers can both observe and set it.
     */
    private val checked = MutableLiveData(false)

    fun isChecked() = checked

    /**
     * Send verification code request
     * */
    fun sendVerificationCode(context: Context, phone: String): LiveData<Resource<*>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            val response = authApi.sendVerificationCode(phone)
            // Both the too-frequent code and any other non-zero code become an error carrying the
            // server message.
            when (response.code) {
                RESP_SUCCESS -> emit(Resource.success(null))
                RESP_SEND_CODE_FREQUENTLY -> emit(Resource.error(response.message.toString(), null))
                else -> emit(Resource.error(response.message.toString(), null))
            }
        } catch (e: Exception) {
            val errorMessage = context.getString(R.string.error_network_error)
            emit(Resource.error<Any>(errorMessage))
            e.printStackTrace()
        }
    }

    /**
     * Passing a null auth makes this a plain code login.
     */
    fun loginPhone(context: Context, phone: String, code: String, uuid: String?): LiveData<Resource<Pair<Int, Boolean?>>>  =
        dealPhoneByCode(context, phone, code, uuid, null)

    fun bindPhone(context: Context, phone: String, code: String, uuid: String?, auth: Auth): LiveData<Resource<Pair<Int, Boolean?>>>  =
        dealPhoneByCode(context, phone, code, uuid, auth)
    
    private fun dealPhoneByCode(context: Context, phone: String, smsCode: String, uuid: String?, auth: Auth?): LiveData<Resource<Pair<Int, Boolean?>>> = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            /**
             * auth = null when logging in with the verification code only,
             * otherwise the third-party auth to bind the phone to.
             * */
            val data = mapOf(
                "phone" to phone,
                "smsCode" to smsCode,
                "uuid" to uuid,
                "auth" to auth
            )
            // uuid and auth are put in the map even when null.
            val response = authApi.signInWithVerificationCode(data)
            when (response.code) {
                // The token is saved before the profile is fetched with it, so if the fetch
                // throws, the token stays saved and the catch emits the network error. Fresco's
                // image caches are cleared before success is emitted with the token's needDetails
                // flag; a null result becomes an error.
                RESP_SUCCESS -> response.result?.let { authToken ->
                    // Save the authToken
                    AccountUtils.saveAccountToken(authToken, context)
                    // Get profileEx
                    val profileEx = accountApiService.findPepperProfileByAccountId(
                        authToken.token,
                        authToken.accountId
                    )
                    AccountUtils.saveProfileEx(profileEx, context)
                    LogUtils.d("Get profile succeeded")
                    Fresco.getImagePipeline().clearCaches();
                    emit(Resource.success(Pair(RESP_SUCCESS, authToken.needDetails)))
                } ?: emit(Resource.error(response.message.toString(), null))
                RESP_ERROR_MESSAGE -> {
                    emit(Resource.error(response.message.toString(), null))
                }
                // A phone conflict arrives as a success, so callers must check the code in the
                // pair, whose flag is null here.
                RESP_CONFLICT_PHONE -> {
                    emit(Resource.success(Pair(RESP_CONFLICT_PHONE, null)))
                }
                else -> {
                    emit(Resource.error(response.message.toString(), null))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            val errorMessage = context.getString(R.string.error_network_error)
            emit(Resource.error(errorMessage))
        }
    }

    /**
     * QQ and WeChat checks
     * */
    // Fetch the third-party authorizations of the current account
    fun getThirdAuthorization(context: Context): LiveData<Resource<List<Auth>>?> = liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            // A missing token throws ErrorGettingTokenException, which the catch below turns into
            // the network-error message.
            val token = AccountUtils.getCurrentAccountToken(context) ?: throw ErrorGettingTokenException()
            val userId = AccountUtils.getCurrentAccountId(context)
            val response = authApi.getThirdAuthorization(token, userId)
            if (response.code == RESP_SUCCESS) {
                // If success code == 0, we directly emit the resource
                emit(Resource.success(response.result))
            } else {
                emit(Resource.error(response.message.toString(), null))
            }
        } catch (e: Exception) {
            val errorMessage = context.getString(R.string.error_network_error)
            emit(Resource.error(errorMessage))
            e.printStackTrace()
        }
    }

    /**
     * The token is read before the liveData block, so a missing token throws to the caller here
     * instead of being emitted as an error.
     */
    fun bindWeChat(context: Context, code: String): LiveData<Resource<Pair<Int, AuthInfo?>?>> {
        val token = AccountUtils.getCurrentAccountToken(context) ?: throw ErrorGettingTokenException()
        val userId = AccountUtils.getCurrentAccountId(context)
        return getWeChatInfoByCode(context, token, userId, code)
    }

    /**
     * Sends a null token and user id; whether this counts as login or binding is decided later by
     * AccountUtils.isLoggedIn.
     */
    fun loginWeChat(context: Context, code: String): LiveData<Resource<Pair<Int, AuthInfo?>?>> {
        return getWeChatInfoByCode(context, null, null, code)
    }

    /**
     * Like bindWeChat, a missing token throws here instead of being emitted.
     */
    fun bindQQ(context: Context, auth: Auth): LiveData<Resource<Pair<Int, AuthInfo?>?>> {
        val token = AccountUtils.getCurrentAccountToken(context) ?: throw ErrorGettingTokenException()
        val userId = AccountUtils.getCurrentAccountId(context)
        return getQQInfoByAuth(context, token, userId, auth)
    }

    fun loginQQ(context: Context, auth: Auth): LiveData<Resource<Pair<Int, AuthInfo?>?>> {
        return getQQInfoByAuth(context, null, null, auth)
    }

    fun cancelWeChatAuthorization(context: Context): LiveData<Resource<*>> {
        return cancelThirdAuthorizationByKey(context, "wechat")
    }

    fun cancelQQAuthorization(context: Context): LiveData<Resource<*>> {
        return cancelThirdAuthorizationByKey(context, "qq")
    }

    /**
     * key is "wechat" or "qq", as passed by the two cancel wrappers.
     */
    private fun cancelThirdAuthorizationByKey(context: Context,
                                              key: String)
    : LiveData<Resource<*>> = liveData(Dispatchers.IO) {

        emit(Resource.loading(null))

        try {
            val token = AccountUtils.getCurrentAccountToken(context) ?: throw ErrorGettingTokenException()
            val userId = AccountUtils.getCurrentAccountId(context)
            val response = authApi.cancelAuthorization(token, userId, key)
            if (response.code == RESP_SUCCESS) {
                emit(Resource.success(null))
            } else {
                emit(Resource.error(response.message.toString(), null))
            }
        } catch (e: Exception) {
            val errorMessage = context.getString(R.string.error_network_error)
            emit(Resource.error<Any>(errorMessage))
            e.printStackTrace()
        }
    }

    /**
     * Return:
     * - Pair(0, authInfo) -> success
     * - Pair(1, authInfo) -> not logged in
     * - Pair(1106, authInfo) -> server code 1106
     *
     * */
    private fun getWeChatInfoByCode(context: Context,
                                    token: String?,
                                    userId: Long?,
                                    code: String): LiveData<Resource<Pair<Int, AuthInfo?>?>> =

        liveData(Dispatchers.IO) {
            emit(Resource.loading(null))
            try {
                val response = authApi.getWeChatInfoByCode(token, userId, code)
                when (response.code) {
                    RESP_SUCCESS -> {
                        response.result?.let { authInfo ->
                            when {
                                // Checks run in order: a logged-in user always gets RESP_SUCCESS;
                                // otherwise an empty token means RESP_NEED_BIND_PHONE; otherwise
                                // RESP_SUCCESS. The token and profile are saved only when
                                // needDetails is non-null.
                                AccountUtils.isLoggedIn(context) -> {
                                    // Already logged in, for binding purpose.
                                    emit(Resource.success(Pair(RESP_SUCCESS, response.result)))
                                }
                                authInfo.token.isEmpty() -> {
                                    // 1. Not logged in
                                    // 2. Not bound to Pepper before
                                    emit(Resource.success(Pair(RESP_NEED_BIND_PHONE, response.result)))
                                }
                                else -> {
                                    // Save the returned token when needDetails is present
                                    authInfo.needDetails?.let { sts ->
                                        val token = AccountToken(authInfo.userId, authInfo.token, false, sts)
                                        AccountUtils.saveAccountToken(token, context)
                                        AccountUtils.saveProfileEx(accountApiService.findPepperProfileByAccountId(authInfo.token, authInfo.userId), context)
                                    }
                                    // Not logged in
                                    // AND Already bound to Pepper
                                    emit(Resource.success(Pair(RESP_SUCCESS, response.result)))
                                }
                            }
                        } ?: emit(Resource.error(response.message.toString(), null))
                    }
                    // The pair carries the server result, which may be null.
                    RESP_CONFLICT_PHONE -> {
                        emit(Resource.success(Pair(RESP_CONFLICT_PHONE, response.result)))
                    }
                    else -> {
                        emit(Resource.error(response.message.toString(), null))
                    }
                }
            } catch (e: Exception) {
                val errorMessage = context.getString(R.string.error_network_error)
                emit(Resource.error(errorMessage))
                e.printStackTrace()
            }
        }

    /**
     * Return:
     * - Pair(0, authInfo) -> success
     * - Pair(1, authInfo) -> not logged in
     * - Pair(1106, authInfo) -> server code 1106
     *
     * */
    private fun getQQInfoByAuth(context: Context,
                                token: String?,
                                userId: Long?,
                                auth: Auth): LiveData<Resource<Pair<Int, AuthInfo?>?>> =

        liveData(Dispatchers.IO) {
        emit(Resource.loading(null))
        try {
            // For login, userId is null and goes into the map as a null value.
            val data = mapOf(
                "userId" to userId,
                "auth" to auth
            )
            val response = authApi.getQQInfoByAuth(token, data)
            when (response.code) {
                RESP_SUCCESS -> {
                    response.result?.let { authInfo ->
                        when {
                            // Same decision order as the WeChat handler: logged in first, then
                            // empty token, then save-and-succeed.
                            AccountUtils.isLoggedIn(context) -> {
                                // Already logged in, for binding purpose.
                                emit(Resource.success(Pair(RESP_SUCCESS, response.result)))
                            }
                            authInfo.token.isEmpty() -> {
                                // 1. Not logged in
                                // 2. Not bound to Pepper before
                                emit(Resource.success(Pair(RESP_NEED_BIND_PHONE, response.result)))
                            }
                            else -> {
                                // Save the returned token when needDetails is present
                                authInfo.needDetails?.let { sts ->
                                    val token = AccountToken(authInfo.userId, authInfo.token, false, sts)
                                    AccountUtils.saveAccountToken(token, context)
                                    AccountUtils.saveProfileEx(accountApiService.findPepperProfileByAccountId(authInfo.token, authInfo.userId), context)
                                }
                                // Not logged in
                                // AND Already bound to Pepper
                                emit(Resource.success(Pair(RESP_SUCCESS, response.result)))
                            }
                        }
                    } ?: emit(Resource.error(response.message.toString(), null))
                }
                // As with WeChat, a conflict is a success pair carrying the server result.
                RESP_CONFLICT_PHONE -> {
                    emit(Resource.success(Pair(RESP_CONFLICT_PHONE, response.result)))
                }
                else -> {
                    emit(Resource.error(response.message.toString(), null))
                }
            }
        } catch (e: Exception) {
            val errorMessage = context.getString(R.string.error_network_error)
            emit(Resource.error(errorMessage))
            e.printStackTrace()
        }
    }

    /**
     * Phone change
     * */
    fun changeBindingPhone(context: Context, phone: String, smsCode: String): LiveData<Resource<Pair<*, *>?>> = liveData(Dispatchers.IO) {
        // Codes are mapped as in phone login: zero and 1106 become success pairs with a null
        // second value, and anything else becomes an error with the server message.
        emit(Resource.loading(null))
        try {
            // A missing token throws inside the block, so it is emitted as the network-error
            // message.
            val token = AccountUtils.getCurrentAccountToken(context) ?: throw ErrorGettingTokenException()
            val userId = AccountUtils.getCurrentAccountId(context)
            val response = authApi.changeBindingPhone(token, userId, phone, smsCode)
            when (response.code) {
                RESP_SUCCESS -> emit(Resource.success(Pair(RESP_SUCCESS, null)))
                RESP_ERROR_MESSAGE -> emit(Resource.error(response.message.toString(), null))
                RESP_CONFLICT_PHONE -> emit(Resource.success(Pair(RESP_CONFLICT_PHONE, null)))
                else -> emit(Resource.error(response.message.toString(), null))
            }
        } catch (e: Exception) {
            val errorMessage = context.getString(R.string.error_network_error)
            emit(Resource.error(errorMessage))
            e.printStackTrace()
        }
    }
}
