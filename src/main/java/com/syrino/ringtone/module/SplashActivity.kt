/*
 * Fetches splash entries through DiscoveryViewModel and moves on to MainActivity in one of three
 * ways: after a timed image sequence, at once when the list does not hold exactly two entries, or
 * on a network error. The first entry's "bg" image appears at once. The second entry's "content"
 * decides whether its "bg" image is shown and whether taps do anything. The fields content and job
 * link the observer to the click listener and onDestroy. Both are set together on the main thread,
 * so a tap that sees content also finds job assigned.
 */
package com.syrino.ringtone.module

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.module.discovery.viewmodel.DiscoveryViewModel
import com.syrino.ringtone.module.home.view.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Splash screen: shows server-supplied images, then opens MainActivity. A tap opens
 * SplashWebActivity when the second entry carries a link.
 */
class SplashActivity : AppCompatActivity(R.layout.activity_splash) {

    private var screenWidth = 0
    private var screenHeight = 0
    /**
     * Link from the second entry. When it is null or empty, the second image is skipped and taps
     * are ignored.
     */
    var content: String? = null
    /**
     * Timer coroutine. It is assigned only on a two-entry success, which is why onDestroy checks
     * isInitialized before cancelling.
     */
    lateinit var job: Job

    /**
     * Built on first use, which happens in onCreate, and scoped to this activity.
     */
    private val discoveryViewModel: DiscoveryViewModel by lazy {
        ViewModelProvider(this).get(DiscoveryViewModel::class.java)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        screenWidth = resources.displayMetrics.widthPixels
        screenHeight = resources.displayMetrics.heightPixels
        discoveryViewModel.getSplashImage(this).observe(this@SplashActivity, Observer { it ->
            when (it.status) {
                Status.SUCCESS -> {
                    it.data?.let { data ->
                        if (data.isEmpty() || data.size != 2) {
                            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                            overridePendingTransition(
                                android.R.anim.fade_in,
                                android.R.anim.fade_out
                            );
                            finish();
                            return@Observer
                        }
                        Glide.with(this).load(data[0]["bg"]).placeholder(R.drawable.bg_splash)
                            .into(findViewById<AppCompatImageView>(R.id.splashView))
                        content = data[1]["content"]
                        // Show the second image only when it has a link to open, then go on to the main screen
                        job = CoroutineScope(Dispatchers.IO).launch {
                            // With a link, the first image stays 500 ms and the second 2000 ms,
                            // 2.5 s in all; without a link, the wait is only 0.5 s.
                            delay(500)
                            if (content != null && content != "") {
                                // Glide and view lookups must run on the main thread, so this
                                // switch is needed inside the IO coroutine.
                                withContext(Dispatchers.Main) {
                                    Glide.with(this@SplashActivity).load(data[1]["bg"])
                                        .into(findViewById<AppCompatImageView>(R.id.splashView))
                                }
                                delay(2000);
                            }
                            // Reached only if the job was not cancelled during a delay. A tap
                            // cancels it, so MainActivity is not opened on top of
                            // SplashWebActivity.
                            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                            overridePendingTransition(
                                android.R.anim.fade_in,
                                android.R.anim.fade_out
                            );
                            finish()
                        }
                        job.start()
                    }
                }
                else -> {
                }
            }
        })
        // If networkState is null, errors are not watched here. An ERROR goes to MainActivity
        // without waiting for the splash data.
        discoveryViewModel.networkState?.observe(this@SplashActivity, Observer {
            when (it.status) {
                Status.ERROR -> {
                    Toast.makeText(this@SplashActivity, "Network Error", Toast.LENGTH_SHORT)
                        .show()
                    startActivity(Intent(this@SplashActivity, MainActivity::class.java))
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish()
                }
                else -> {
                }
            }
        })
        // A tap before the data arrives, or when there is no link, does nothing.
        findViewById<AppCompatImageView>(R.id.splashView).setOnClickListener {
            if (content != null && content != "") {
                job.cancel()
                startActivity(
                    Intent(
                        this@SplashActivity,
                        SplashWebActivity::class.java
                    ).putExtra("content", content)
                );
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        }
    }

    override fun onDestroy() {
        // Cancelling interrupts a pending delay, so the coroutine does not open MainActivity after
        // this activity is destroyed.
        if (::job.isInitialized) job.cancel()
        super.onDestroy()
    }


}
