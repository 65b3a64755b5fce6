/*
 * Screen that takes a media link, downloads the media into the Downloads folder and, once the view
 * model extracts media from the saved file, opens the upload screen with the results. onCreate
 * sets the starting hint, disables the extract button and can start a download from extras that
 * createIntent put in the intent. It then gives the paste area and the extract button listeners
 * that share one mutable link holder. startDownload picks the TikTok or the generic download by
 * the source detected in the original URL, then observes the extraction result. The other methods
 * switch the spinner, the hint text and the button state.
 */
package com.syrino.ringtone.module.upload

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.google.android.material.button.MaterialButton
import com.syrino.ringtone.R
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.utils.IoUtils
import app.shared.core.feature.upload.ExtractClickListener
import app.shared.core.feature.upload.ExtractDownloadHelper
import app.shared.core.feature.upload.PasteClickListener
import app.shared.core.feature.upload.viewmodel.OnlineExtractViewModel
import app.shared.core.util.Toaster
import app.shared.core.util.DownloadSourceDetector
import app.shared.core.util.DownloadSourceType
import app.shared.core.util.ClickGuard
import kotlin.jvm.internal.Ref
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class OnlineExtractActivity : AppCompatActivity() {
    var pastedLink = ""
    /**
     * Evaluated once, when the activity object is built. The pattern yields a 15-character stamp,
     * so the name is "extract_" followed by those 15 characters.
     */
    var extractName = "extract_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(Date(System.currentTimeMillis()))

    /**
     * Takes the activity as a parameter instead of using the receiver. INVISIBLE rather than GONE
     * keeps both views taking up their space, so the layout does not shift when they swap.
     */
    fun setLoadingState(
        activity: OnlineExtractActivity,
        isLoading: Boolean
    ) {
        if (isLoading) {
            activity.findViewById<ProgressBar>(R.id.loadingProgress).visibility = View.VISIBLE
            activity.findViewById<TextView>(R.id.extractHintText).visibility = View.INVISIBLE
            return
        }
        activity.findViewById<ProgressBar>(R.id.loadingProgress).visibility = View.INVISIBLE
        activity.findViewById<TextView>(R.id.extractHintText).visibility = View.VISIBLE
    }

    /**
     * originUrl only chooses the download path. url is what gets fetched, and name becomes both
     * the file name and the label passed to extraction.
     */
    fun startDownload(originUrl: String, url: String, name: String) {
        Toaster.showText(this, getString(2131755102), 0)
        try {
            // File name is the app name folder plus at most 20 characters of the media name
            if (DownloadSourceDetector.detect(originUrl) == DownloadSourceType.TIKTOK) {
                val builder = StringBuilder()
                builder.append(getString(R.string.app_name))
                builder.append('/')
                // Keeps at most the first 20 characters. A 35-character name keeps characters 0 to
                // 19, while "clip" stays whole and gives "<app name>/clip.mp4" under Downloads. An
                // empty name gives just ".mp4".
                builder.append(name.substring(0, if (name.length <= 20) name.length else 20))
                builder.append(".mp4")
                // The callback ignores its second argument. A null uri ends the flow with no
                // message; otherwise the saved file goes to the view model, and its result is
                // observed for this activity's lifecycle.
                IoUtils.downloadTikTokFile(
                    this, url, Environment.DIRECTORY_DOWNLOADS, builder.toString()
                ) { uri, _ ->
                    if (uri != null) viewModel.extractMedia(
                        this@OnlineExtractActivity,
                        name, uri
                    ).observe(
                        this@OnlineExtractActivity,
                        Observer { resource ->
                            if (resource.status.ordinal == 0) {
                                // Acts only when the status is the first constant of its enum. The
                                // data is cast to a list of upload files, and ClickGuard can still
                                // stop the launch.
                                val data = resource.data as ArrayList<UploadMediaFile>
                                if (ClickGuard.canProceed(
                                        this@OnlineExtractActivity
                                    )
                                ) startActivity(
                                    UploadActivity.createIntent(
                                        this@OnlineExtractActivity,
                                        data
                                    )
                                )
                            }
                        })
                }
                // Returning skips the generic download below, which repeats the same name building
                // and result handling through IoUtils.downloadFile.
                return
            }
            val builder = StringBuilder()
            builder.append(getString(R.string.app_name))
            builder.append('/')
            builder.append(name.substring(0, if (name.length <= 20) name.length else 20))
            builder.append(".mp4")
            IoUtils.downloadFile(
                this, url, Environment.DIRECTORY_DOWNLOADS, builder.toString()
            ) { uri, _ ->
                if (uri != null) viewModel.extractMedia(
                    this@OnlineExtractActivity,
                    name, uri
                ).observe(
                    this@OnlineExtractActivity,
                    Observer { resource ->
                        if (resource.status.ordinal == 0) {
                            val data = resource.data as ArrayList<UploadMediaFile>
                            if (ClickGuard.canProceed(
                                    this@OnlineExtractActivity
                                )
                            ) startActivity(
                                UploadActivity.createIntent(
                                    this@OnlineExtractActivity,
                                    data
                                )
                            )
                        }
                    })
            }
        } catch (e: IllegalArgumentException) {
            // An IllegalArgumentException from starting either download shows a resource toast.
            // Any other exception is only printed as a stack trace.
            Toaster.showRes(this, 2131755285)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    /**
     * Created lazily on first access, so its place after startDownload makes no difference. It is
     * scoped to this activity and survives configuration changes.
     */
    private val viewModel: OnlineExtractViewModel by viewModels<OnlineExtractViewModel>(factoryProducer = { defaultViewModelProviderFactory })


    public override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        // Home, the up arrow enabled in onCreate, closes the screen and reports the item as
        // handled. Other items go to the default handling.
        val onBackPressed = if (menuItem.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(menuItem)
        }
        return onBackPressed
    }

    /**
     * The disabled state also turns off clicks and dims the button to 30% opacity. Each call looks
     * the button up again.
     */
    fun setExtractButtonEnabled(enabled: Boolean) {
        if (enabled) {
            val materialButton = findViewById<MaterialButton>(R.id.extractButton)
            materialButton.isClickable = true
            materialButton.isEnabled = true
            materialButton.alpha = 1f
            return
        }
        val materialButton2 = findViewById<MaterialButton>(R.id.extractButton)
        materialButton2.isClickable = false
        materialButton2.isEnabled = false
        materialButton2.alpha = 0.3f
    }

    /**
     * true and false each select their own pair of color and string resources. onCreate starts
     * with the true pair.
     */
    fun updateHintText(extractHintText: Boolean) {
        if (extractHintText) {
            findViewById<TextView>(R.id.extractHintText).setTextColor(ContextCompat.getColor(this, 2131099716))
            findViewById<TextView>(R.id.extractHintText).text = getString(2131755283)
            return
        }
        findViewById<TextView>(R.id.extractHintText).setTextColor(ContextCompat.getColor(this, 2131099709))
        findViewById<TextView>(R.id.extractHintText).text = getString(2131755284)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call below.
        setContentView(2131492903)
        setSupportActionBar(findViewById<Toolbar?>(R.id.toolbar))
        getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
        getSupportActionBar()?.setHomeAsUpIndicator(2131230908)
        updateHintText(true)
        // The button starts disabled, and nothing in this method enables it.
        setExtractButtonEnabled(false)
        // Auto-download path built by createIntent. It passes an empty origin URL, and the link or
        // the name is null if that extra was never put.
        if (getIntent().getBooleanExtra("online_extract_ext_download", false)) {
            val link = getIntent().getStringExtra("online_extract_ext_link")
            val name = getIntent().getStringExtra("online_extract_ext_filename")
            ExtractDownloadHelper.startDownload(this, "", link, name)
        }
        // One mutable holder, starting at null, is given to both the paste listener and the
        // extract listener, so a link stored by either one is seen by the other.
        val inputUrl: Ref.ObjectRef<String?> = Ref.ObjectRef<String?>()
        inputUrl.element = null
        findViewById<ConstraintLayout>(R.id.extractPasteContainer).setOnClickListener(
            PasteClickListener(this, inputUrl)
        )
        findViewById<MaterialButton>(R.id.extractButton).setOnClickListener(ExtractClickListener(this, inputUrl))
    }

    companion object {
        /**
         * The defaults open the screen without auto-download. The pair's first value is stored as
         * the file name and its second as the link, under the same keys that onCreate reads.
         */
        public fun createIntent(
            context: Context,
            autoDownload: Boolean = false,
            res: Pair<String, String> = Pair("", "")
        ): Intent {
            val intent = Intent(context, OnlineExtractActivity::class.java)
            intent.putExtra("online_extract_ext_download", autoDownload)
            intent.putExtra("online_extract_ext_filename", res.first)
            intent.putExtra("online_extract_ext_link", res.second)
            return intent
        }
    }
}
