/*
 * Pairs a drawable resource with the title that identifies an effect row.
 */
package com.syrino.ringtone.module.audiofx

import androidx.annotation.DrawableRes

data class AudioEffectEntity(
    @DrawableRes val resId: Int,
    val title: String,
)
