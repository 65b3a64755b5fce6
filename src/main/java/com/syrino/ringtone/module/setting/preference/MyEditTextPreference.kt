package com.syrino.ringtone.module.setting.preference

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import android.widget.TextView
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceViewHolder
import com.syrino.ringtone.R
import com.syrino.ringtone.utils.AccountUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.text.Editable
import android.text.TextWatcher

class MyEditTextPreference(context: Context, attrs: AttributeSet) : EditTextPreference(context, attrs) {

    init {
        layoutResource = 2131493025
        // Loads the stored profile value for this preference's key
        GlobalScope.launch(Dispatchers.Main) {
            // Looks up on the IO dispatcher and sets the text on the main thread, where the list
            // is told of the change. Keys other than these two leave the text unchanged.
            when (key) {
                "pref_key_nickname" -> text = withContext(Dispatchers.IO) { AccountUtils.getCurrentAccountName(context) }
                "pref_key_signature" -> text = withContext(Dispatchers.IO) { AccountUtils.getCurrentAccountSignature(context) }
            }
        }
        // Called each time the dialog's EditText is bound, so every dialog gets its own watcher.
        setOnBindEditTextListener(TextWatcherInstaller())
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val textView = holder.itemView.findViewById<TextView>(R.id.textContent)
        // Shows the stored value in the row itself, not only in the dialog.
        textView.text = text
    }

    private class TextWatcherInstaller : EditTextPreference.OnBindEditTextListener {
        override fun onBindEditText(text: EditText) {
            text.addTextChangedListener(LengthLimitWatcher(text))
        }

        // Caps the input at 150 characters and 6 lines
        class LengthLimitWatcher(private val editText: EditText) : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                s?.let {
                    if (it.length > 150) {
                        // For example, pasting 180 characters keeps the first 150. setText runs
                        // this watcher again with the shorter text, which then passes the check.
                        editText.setText(it.subSequence(0, 150))
                    }
                    if (editText.lineCount > 6) {
                        // Drops one character per pass. setText runs this watcher again, so
                        // trimming repeats until lineCount is 6 or less.
                        editText.setText(it.subSequence(0, it.length - 1))
                    }
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        }
    }
}
