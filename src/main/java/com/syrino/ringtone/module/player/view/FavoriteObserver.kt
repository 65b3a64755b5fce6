package com.syrino.ringtone.module.player.view

import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Observer
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Resource
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.model.work.WorkCollected

/**
 * Shows the favorite state of pepperWork on the player page and refreshes its counts.
 */
class FavoriteObserver(
    private val pepperWork: PepperWork,
    private val fragment: PlayerFragment
) : Observer<Resource<WorkCollected>> {

    override fun onChanged(value: Resource<WorkCollected>) {
        if (value.status == Status.SUCCESS) {
            fragment.isCollected = value.data!!.collected
            fragment.requireView().findViewById<AppCompatImageView>(R.id.favoriteIcon).setImageResource(
                if (fragment.isCollected) R.drawable.ic_heart_24px_active else R.drawable.ic_heart_24px_dark
            )
            fragment.updateFavAndComment(pepperWork.workId)
        }
    }
}
