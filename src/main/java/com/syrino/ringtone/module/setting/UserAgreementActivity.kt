package com.syrino.ringtone.module.setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.syrino.ringtone.R

/**
 * Shows the privacy policy or the user agreement from the bundled assets.
 */
class UserAgreementActivity : AppCompatActivity(R.layout.activity_user_agreement) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val type = intent.getSerializableExtra(EXTRA_DOCUMENT_TYPE) as? DocumentType ?: DocumentType.USER_AGREEMENT
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (type == DocumentType.PRIVACY_POLICY) {
            setTitle(R.string.privacy_policy)
            findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/privacy_policy.html")
        } else {
            setTitle(R.string.user_agreement)
            findViewById<WebView>(R.id.webView).loadUrl("file:///android_asset/user_agreement.html")
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val EXTRA_DOCUMENT_TYPE = "document_type"

        fun newIntent(context: Context, type: DocumentType): Intent =
            Intent(context, UserAgreementActivity::class.java).putExtra(EXTRA_DOCUMENT_TYPE, type)
    }
}
