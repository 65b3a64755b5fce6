/*
 * Builds PlayCtrlViewModel instances wired to the MusicServiceConnection for MusicService. Each
 * inject method wraps the connection from MusicServiceConnection.getInstance, built with the
 * application context, in a factory. It then asks a ViewModelProvider for the model.
 * injectPlayCtrlViewModel uses RingtoneApplication.INSTANCE as the store owner, while the interval
 * variant uses the given activity.
 */
package com.syrino.ringtone.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Context

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.syrino.ringtone.RingtoneApplication
import com.syrino.ringtone.media.audioplay.MusicService
import com.syrino.ringtone.media.audioplay.MusicServiceConnection
import com.syrino.ringtone.module.common.viewmodel.PlayCtrlViewModel

object InjectorUtils {

  /**
   * Both callers pass the application context, so the connection is not tied to an activity.
   */
  private fun provideMusicServiceConnection(context: Context): MusicServiceConnection {
    return MusicServiceConnection.getInstance(context,
        ComponentName(context, MusicService::class.java))
  }

  private fun providePlayCtrlViewModel(context: Activity): PlayCtrlViewModel.Factory {
    val applicationContext = context.applicationContext
    val musicServiceConnection = provideMusicServiceConnection(applicationContext)
    return PlayCtrlViewModel.Factory(context.application,
        musicServiceConnection)
  }

  private fun providePlayCtrlViewModel(context: Activity,
                                       positionUpdateIntervalMillis: Long): PlayCtrlViewModel.Factory {
    val applicationContext = context.applicationContext
    val musicServiceConnection = provideMusicServiceConnection(applicationContext)
    return PlayCtrlViewModel.Factory(context.application,
        musicServiceConnection, positionUpdateIntervalMillis)
  }

  /**
   * With the application as store owner, the factory is used only when no model exists yet; later
   * calls return the existing model, whatever activity is passed.
   */
  fun injectPlayCtrlViewModel(context: Activity): PlayCtrlViewModel {
    return ViewModelProvider(RingtoneApplication.INSTANCE,
        providePlayCtrlViewModel(context)).get(PlayCtrlViewModel::class.java)
  }

  /**
   * Scoped to the activity, so the interval given at first creation stays until that activity's
   * store is cleared, and a different interval on a later call is ignored.
   */
  fun injectPlayCtrlViewModelWithUpdateInterval(context: AppCompatActivity,
                                                positionUpdateIntervalMillis: Long): PlayCtrlViewModel {
    return ViewModelProvider(context,
        providePlayCtrlViewModel(context, positionUpdateIntervalMillis)).get(PlayCtrlViewModel::class.java)
  }

}
