/*
 * Opens the link passed in the "content" extra. Image links are wrapped in an HTML page around the
 * HTML-escaped address, and other links load directly in the VivoWebView. The back button and the
 * system back key both return to MainActivity and close this screen. For an image link, the share
 * button downloads the file through IoUtils into the public Downloads folder under the app's name.
 * It then offers the file to other apps through a FileProvider URI.
 */
package com.syrino.ringtone.module

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.text.TextUtils
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.FileProvider
import com.syrino.ringtone.R
import com.syrino.ringtone.module.home.view.MainActivity
import com.syrino.ringtone.utils.IoUtils
import com.syrino.ringtone.widget.VivoWebView
import java.io.File

class SplashWebActivity: AppCompatActivity(R.layout.activity_splash_web) {
    var url:String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        url = intent.getStringExtra("content")
        val webView = findViewById<VivoWebView>(R.id.webView)
        url?.let{
            // Image links are wrapped in a page that shows the picture centered
            if (it.contains("jpg") || it.contains("png")) {
                val html = "<html>\n" +
                        "<body>\n" +
                        " <div align=\"center\">\n" +
                        " <img width=\"100%\" src=\"" + TextUtils.htmlEncode(intent.getStringExtra("content")) + "\" />\n\n" +
                        " </div>\n" +
                        "</body>\n" +
                        "</html>";
                webView.loadData(html, "text/html", "UTF-8")
            }else{
                webView.loadUrl(it)
            }
        }
        val settings = webView.settings
        // JavaScript is enabled both for the wrapped image page and for directly loaded sites.
        settings.javaScriptEnabled = true


        findViewById<AppCompatImageButton>(R.id.backToMain).setOnClickListener {
            startActivity(Intent(this@SplashWebActivity, MainActivity::class.java))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish()
        }

        findViewById<AppCompatImageButton>(R.id.share).setOnClickListener {
            url?.let {
                if (it.contains("jpg") || it.contains("png")) {
                    // Only image links can be shared; for other links the button does nothing.
                    // Every share uses the same target name, share.png. The callback acts only
                    // when it receives a non-null output path.
                    IoUtils.download(
                        this@SplashWebActivity,
                        it,
                        Environment.DIRECTORY_DOWNLOADS,
                        getString(R.string.app_name) + "/share.png"
                    ) { _, out  ->
                        out?.let{ out ->
                            val uri = FileProvider.getUriForFile(this@SplashWebActivity, "$packageName.selfupdate.fileprovider", File(out))
                            // getUriForFile needs a FileProvider whose authority is the package
                            // name plus ".selfupdate.fileprovider" declared in the manifest;
                            // otherwise it throws.
                            val shareIntent = Intent()
                            shareIntent.action = Intent.ACTION_SEND
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                            shareIntent.type = "image/*"
                            startActivity(Intent.createChooser(shareIntent, "分享到"));
                        }
                    }
                }
            }
        }



    }
    /**
     * super.onBackPressed finishes this activity, and MainActivity is then started so that back
     * leads to the main screen.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        startActivity(Intent(this, MainActivity::class.java))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish()
    }

}
