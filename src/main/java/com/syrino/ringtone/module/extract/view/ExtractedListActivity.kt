/*
 * Empty screen whose layout is supplied to the constructor; onCreate adds nothing beyond the
 * superclass.
 */
package com.syrino.ringtone.module.extract.view

import android.os.Bundle

import com.syrino.ringtone.R

import androidx.appcompat.app.AppCompatActivity

class ExtractedListActivity : AppCompatActivity(R.layout.activity_extracted_list) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
