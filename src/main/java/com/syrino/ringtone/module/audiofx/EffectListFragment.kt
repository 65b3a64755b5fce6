/*
 * Shows one group of selectable sound effects in a three-column grid; the integer passed to
 * newInstance chooses the group. Each instance observes its own checked position in the
 * activity-scoped AudioEffectViewModel. A tap writes that position, applies the effect through
 * setEffectMode and, if the preview is stopped, asks the activity to start it. When one group
 * gains a checked item, its observer writes -1 to the other group's position, and the sibling
 * tab's observer then unchecks its grid.
 */
package com.syrino.ringtone.module.audiofx

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrino.ringtone.R
import com.syrino.ringtone.utils.RecyclerViewUtils

/**
 * Argument key written by newInstance and read back in onViewCreated.
 */
private const val EFFECT_TYPE = "effect_type"

class EffectListFragment : Fragment(R.layout.fragment_effect_list) {
    private lateinit var adapter: AudioEffectAdapter
    private val eqReverbList = mutableListOf<AudioEffectEntity>()
    private val vocalEffectList = mutableListOf<AudioEffectEntity>()

    private val audioEffectViewModel by activityViewModels<AudioEffectViewModel>()
    /**
     * Stays 1 (EQ_REVERB) only when there are no arguments. If a bundle lacks the key, getInt
     * yields 0, so no observer is registered and no list is submitted.
     */
    private var effectType = 1
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let { effectType = it.getInt(EFFECT_TYPE) }
        // Only one of the two effect groups can have a checked item at a time
        when (effectType) {
            // LiveData calls this observer only once the view lifecycle is started, which is after
            // adapter below is assigned. Example: tapping item 3 here stores 3 as the reverb
            // position. This observer checks item 3 and sets vocal to -1. The vocal observer then
            // unchecks its grid and, having received -1, writes nothing back, so the exchange
            // ends.
            EQ_REVERB -> audioEffectViewModel.reverbCheckedPosition().observe(
                viewLifecycleOwner
            ) { position ->
                adapter.setChecked(position)
                if (position != -1) {
                    audioEffectViewModel.setVocalCheckedPosition(-1)
                }
            }
            VOCAL_BEAUTIFICATION -> audioEffectViewModel.vocalCheckedPosition().observe(
                viewLifecycleOwner
            ) { position ->
                adapter.setChecked(position)
                if (position != -1) {
                    audioEffectViewModel.setreverbCheckedPosition(-1)
                }
            }
        }


        adapter = AudioEffectAdapter { name, position ->

            if (effectType == EQ_REVERB) {
                // Writes only when nothing is stored or the tapped position differs from the
                // stored one, so tapping the checked item again emits nothing.
                audioEffectViewModel.reverbCheckedPosition().value.let {
                    if (it == null || position != it)
                        audioEffectViewModel.setreverbCheckedPosition(position)
                }
            } else if (effectType == VOCAL_BEAUTIFICATION) {
                audioEffectViewModel.vocalCheckedPosition().value.let {
                    if (it == null || position != it)
                        audioEffectViewModel.setVocalCheckedPosition(position)
                }
            }

            audioEffectViewModel.setEffectMode(effectType, name, AudioKit())

            // When the preview is stopped, sets autoPlay before flipping the state to true, so the
            // activity's playing-state observer toggles native playback. A null state does
            // nothing.
            audioEffectViewModel.getCurrentPlayingState().value?.let {
                if (!it) {
                    audioEffectViewModel.setAutoPlay(true)
                    audioEffectViewModel.setCurrentPlayingState(!it)
                }
            }
        }.also {
            requireView().findViewById<RecyclerView>(R.id.effectRecyclerView).apply {
                layoutManager = GridLayoutManager(requireContext(), 3)
                addItemDecoration(RecyclerViewUtils.getTestDuration(requireContext()))
                adapter = it
            }
        }

        // Checked positions index these lists, so entry order must stay fixed; index 0 is the
        // unprocessed sound. A recreated view refills them rather than adding to them.
        with(eqReverbList) {
            clear()
            add(AudioEffectEntity(R.mipmap.bg_eq_original, "原声"))
            add(AudioEffectEntity(R.mipmap.bg_eq_reverb, "力量"))
            add(AudioEffectEntity(R.mipmap.bg_eq_bright, "柔软"))
            add(AudioEffectEntity(R.mipmap.bg_eq_bass, "明亮"))
            add(AudioEffectEntity(R.mipmap.bg_eq_light_music, "回声"))
            add(AudioEffectEntity(R.mipmap.bg_eq_vocal, "深沉"))
        }
        with(vocalEffectList) {
            clear()
            add(AudioEffectEntity(R.mipmap.bg_eq_original, "原声"))
            add(AudioEffectEntity(R.mipmap.bg_vocal_low, "低沉"))
            add(AudioEffectEntity(R.mipmap.bg_vocal_bright, "明亮"))
            add(AudioEffectEntity(R.mipmap.bg_vocal_sweet, "甜美"))
            add(AudioEffectEntity(R.mipmap.bg_vocal_phone, "电话音"))
        }
        if (effectType == EQ_REVERB) {
            adapter.submitList(eqReverbList)
        } else if (effectType == VOCAL_BEAUTIFICATION) {
            adapter.submitList(vocalEffectList)
        }
    }

    companion object {

        /**
         * Stores the type in the arguments bundle, which the framework restores with the fragment,
         * so a recreated page keeps its group.
         */
        @JvmStatic
        fun newInstance(effectType: Int): EffectListFragment {
            val fragment = EffectListFragment()
            val bundle = Bundle()
            bundle.putInt(EFFECT_TYPE, effectType)
            fragment.arguments = bundle
            return fragment
        }
    }
}
