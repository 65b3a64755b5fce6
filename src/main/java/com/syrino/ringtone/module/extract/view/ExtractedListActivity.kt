package com.syrino.ringtone.module.extract.view

import android.os.Bundle

import com.syrino.ringtone.R

import n.b.a.j

class ExtractedListActivity : j(R.layout.activity_extracted_list) {
    /**
     * Does nothing beyond super.onCreate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
