/*
 * Shows music-preference keys as items with an icon and a label, and keeps a selection flag per
 * position in checkMap. A click reports the item's key and position to listener. checkItem flips a
 * flag and rebinds that position with the "check" payload, which redraws only the selection
 * overlay. setTargets swaps in new keys, clears every flag and rebinds all items in full.
 */
package com.syrino.ringtone.module.login.view

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.view.SimpleDraweeView
import com.syrino.ringtone.R

class MusicPreferenceAdapter(targets: List<String>,
                             private val listener: (String, Int) -> Unit
) : RecyclerView.Adapter<MusicPreferenceAdapter.ViewHolder>() {

    private lateinit var mContext: Context
    private var targets: List<String> = targets
    /**
     * Indexed by adapter position. init and setTargets fill it with targets.size + 1 false flags,
     * because 0..size is inclusive; for example, 12 keys give 13 flags.
     */
    private val checkMap: MutableList<Boolean> = mutableListOf()

    init {
        with(targets.size){
            for (i in 0..this) checkMap.add(false)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Taken from the parent and read while binding, which RecyclerView does only after it has
        // created a holder.
        mContext = parent.context
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_music_preference, parent, false)


        return ViewHolder(view, listener)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        val target = targets[position]

        // 更新选中状态
        val hierarchy: GenericDraweeHierarchy = holder.icon.hierarchy
        // The overlay is redrawn on every bind, payload or not: the red circle when the item is
        // selected, otherwise the colorBlack25 resource.
        hierarchy.setOverlayImage(mContext.resources.getDrawable(
            if (checkMap[position])
                R.drawable.overlay_circle_93dp_red_80
            else
                R.color.colorBlack25,
            null
        ))


        if (payloads.isNotEmpty()) {
            // A "check" payload stops here, so toggling a selection does not reload the image or
            // the text.
            if (payloads.contains("check")) {
                return
            }
        }
        holder.key = target
        // getPreferenceInfo returns the icon id first and the label string id second. The icon is
        // loaded from a res URI whose path is the numeric resource id; "pop", for example, maps to
        // R.mipmap.pop's id.
        with(getPreferenceInfo(target)) {
            val uri = Uri.Builder().scheme("res")
                .path(this[0].toString())
                .build()
            holder.icon.setImageURI(uri, null)
            holder.title.text = mContext.getString(this[1])
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        onBindViewHolder(holder, position, mutableListOf())
    }

    /**
     * Any key not listed falls back to the placeholder avatar and the unknown label, so unexpected
     * keys still render.
     */
    private fun getPreferenceInfo(preference: String) = when(preference) {
        "pop" -> listOf(R.mipmap.pop, R.string.music_preference_pop)
        "euro" -> listOf(R.mipmap.euro, R.string.music_preference_euro)
        "electro" -> listOf(R.mipmap.edm, R.string.music_preference_edm)
        "ancientry" -> listOf(R.mipmap.chinese, R.string.music_preference_chinese)
        "anime" -> listOf(R.mipmap.acg, R.string.music_preference_acg)
        "hard" -> listOf(R.mipmap.hard, R.string.music_preference_hard)
        "quote" -> listOf(R.mipmap.quote, R.string.music_preference_quote)
        "douyin" -> listOf(R.mipmap.hot, R.string.music_preference_hot)
        "cover" -> listOf(R.mipmap.cover, R.string.music_preference_cover)
        "relax" -> listOf(R.mipmap.relax, R.string.music_preference_relax)
        "sentimental" -> listOf(R.mipmap.emotion, R.string.music_preference_emotion)
        "vaporwave" -> listOf(R.mipmap.vapor, R.string.music_preference_vapor)
        else -> listOf(R.mipmap.avatar_placeholder, R.string.music_preference_unknown)
    }

    override fun getItemCount(): Int {
        return targets.size
    }

    fun setTargets(targets: List<String>){
        this.targets = targets
        checkMap.clear()
        targets.size.let {
            for (i in 0..it) checkMap.add(false)
        }
        // Rebinds every item without a payload, so icons and titles reload.
        notifyDataSetChanged()
    }

    fun checkItem(position: Int){
        // Toggles rather than sets: a second call on the same position clears the selection. The
        // "check" payload routes the rebind through the overlay-only path.
        checkMap[position] = !checkMap[position]
        notifyItemChanged(position, "check")
    }

    class ViewHolder(itemView: View, listener: (String, Int) -> Unit): RecyclerView.ViewHolder(itemView) {
        var key: String? = null
        val icon: SimpleDraweeView = itemView.findViewById(R.id.preference_pic)
        val title: AppCompatTextView = itemView.findViewById(R.id.preference_text)

        init {
            itemView.setOnClickListener{
                // key is null until the first full bind, and a click before then does nothing.
                // layoutPosition is read at click time.
                key?.let { key -> listener(key, layoutPosition) }
            }
        }
    }
}
