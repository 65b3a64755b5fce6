/*
 * Application subclass that, on process start, stores itself in a static handle and resets two
 * counters. It then sets up the Fresco image pipeline with request logging, starts Umeng push and
 * Bugly, and registers with the WeChat SDK. It also owns one lazily created ViewModelStore for
 * view models that live as long as the app. Code elsewhere, such as ApiClient's preference reads,
 * goes through INSTANCE, so it must run only after onCreate.
 */
package com.syrino.ringtone

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.util.SparseIntArray
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.multidex.MultiDexApplication
import com.facebook.common.logging.FLog
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.listener.RequestListener
import com.facebook.imagepipeline.listener.RequestLoggingListener
import com.facebook.imagepipeline.memory.PoolParams
import com.syrino.ringtone.module.umeng.util.UmengUtils
import com.tencent.bugly.Bugly
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.util.HashSet

class RingtoneApplication : MultiDexApplication(), ViewModelStoreOwner {
    companion object {
        /**
         * Reading this before onCreate assigns it throws UninitializedPropertyAccessException.
         */
        lateinit var INSTANCE: RingtoneApplication

        var refreshCount: Long = 0
        var exposedMusicCount: Long = 0

        /**
         * Stays null until regToWx runs in onCreate, and stays null if createWXAPI returns null.
         */
        var wxApi: IWXAPI? = null
    }

    private val WECHAT_DEBUG_APP_ID = "YOUR_WECHAT_DEBUG_APP_ID"
    private val WECHAT_RELEASE_APP_ID = "YOUR_WECHAT_RELEASE_APP_ID"
    /**
     * This id is passed to createWXAPI and to every registerApp call.
     */
    private var WECHAT_APP_ID = WECHAT_RELEASE_APP_ID

    private val appViewModelStore: ViewModelStore by lazy {
        ViewModelStore()
    }

    override fun onCreate() {
        super.onCreate()
        INSTANCE = this
        refreshCount = 0
        exposedMusicCount = 0
        // Allows vector drawables from resources on API 21 and below.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }

        val requestListeners = HashSet<RequestListener>()
        requestListeners.add(RequestLoggingListener())
        val config = ImagePipelineConfig.newBuilder(this)
            .setRequestListeners(requestListeners)
            .build()

        val mBucketsArray = SparseIntArray()
        mBucketsArray.put(16384,64)

        PoolParams(1048576,2097152,mBucketsArray)
        Fresco.initialize(this,config)
        // Verbose level lets the RequestLoggingListener output show in logcat.
        FLog.setMinimumLoggingLevel(FLog.VERBOSE)

        UmengUtils.initializeUmengPush(this)

        Bugly.init(applicationContext,"YOUR_BUGLY_APP_ID",false)

        regToWx()
    }

    override val viewModelStore: ViewModelStore
        get() = appViewModelStore

    /**
     * Stores the WeChat API handle, registers the app id once, and registers it again each time
     * WeChat sends its refresh broadcast. The receiver is bound to the application context and is
     * not unregistered in this class, so it lives as long as the process.
     */
    private fun regToWx() {
        //通过WXAPIFactory工厂，获取IWXAPI的实例
        val iwxapi = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, true)
        wxApi = iwxapi

        //将应用的appId注册到微信 ;
        iwxapi?.let {
            it.registerApp(WECHAT_APP_ID)
            //建议动态监听微信启动广播进行注册到微信
            registerReceiver(
                object : BroadcastReceiver() {
                    override fun onReceive(context: Context?, intent: Intent?) {
                        // 将该app注册到微信
                        it.registerApp(WECHAT_APP_ID)
                    }
                },
                IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
            )
        }
    }

}
