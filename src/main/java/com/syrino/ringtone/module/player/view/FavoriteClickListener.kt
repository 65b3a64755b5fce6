package com.syrino.ringtone.module.player.view

import android.view.View
import androidx.lifecycle.Observer
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.FireBaseEvent
import com.syrino.ringtone.utils.FireBaseUtils

/**
 * Favorites or unfavorites the page's work, as the more-action sheet does, then shows the new state.
 */
class FavoriteClickListener(private val fragment: PlayerFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        val context = fragment.requireContext()
        if (AccountUtils.requireLogin(context)) {
            return
        }
        val pepperWork = fragment.currentPepperWork ?: return
        // Sends the current state; the server's answer decides the new one.
        fragment.favoriteViewModel.favoritePepperWork(context, pepperWork.workId, fragment.isCollected)
            .observe(fragment.viewLifecycleOwner, Observer {
                if (it.status == Status.SUCCESS) {
                    val event = if (it.data!!.collection.deleted) FireBaseEvent.UNFAVORITE else FireBaseEvent.FAVORITE
                    FireBaseUtils.get().log(event, pepperWork, fragment.javaClass.simpleName)
                    fragment.checkFavPepperWork()
                    fragment.checkUserLevelUp()
                }
            })
    }
}
