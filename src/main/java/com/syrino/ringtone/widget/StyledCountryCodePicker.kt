/*
 * Extends the country code picker so that, when inflated from XML, it reads one extra float
 * attribute and applies it as letter spacing to the selected-country text view.
 */
package com.syrino.ringtone.widget

import android.content.Context
import android.util.AttributeSet
import com.hbb20.CountryCodePicker
import com.syrino.ringtone.R

class StyledCountryCodePicker : CountryCodePicker {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        attrs?.run {
            extraTextViewStyle(this)
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        attrs?.run {
            extraTextViewStyle(this)
        }
    }

    private fun extraTextViewStyle(attrs: AttributeSet) {
        val array = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.ExtraCountryCodePicker, 0, 0
        )
        // Index 0 is the first entry of the ExtraCountryCodePicker styleable; a missing value,
        // zero or a negative number leaves the picker's default spacing as it is.
        array.getFloat(0, 0f).run {
            if (this > 0) {
                textView_selectedCountry.letterSpacing = this
            }
        }
        array.recycle()
    }
}
