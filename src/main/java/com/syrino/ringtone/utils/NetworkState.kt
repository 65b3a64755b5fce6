/*
 * Holds a request's outcome as a status with an optional message. Success and loading reuse one
 * shared instance each, while every error call builds a new instance.
 */
package com.syrino.ringtone.utils

import com.syrino.ringtone.api.Status

data class NetworkState private constructor(val status: Status, val msg: String? = null) {

    companion object {
        private val successState =
            NetworkState(Status.SUCCESS)
        private val loadingState =
            NetworkState(Status.LOADING)

        val success: NetworkState
            get() = successState

        val loading: NetworkState
            get() = loadingState
        fun error(msg: String?): NetworkState {
            return NetworkState(
                Status.ERROR,
                msg
            )
        }
    }

}
