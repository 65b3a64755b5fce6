/*
 * Shows each pending upload as a list row with an editable title, a group of tag chips, and
 * play/pause, crop and delete controls. Row actions go back to the owner through
 * itemEditedListener, which receives the row position, a list of strings and a UAListItemEditType.
 * The adapter writes title edits into the list itself; tag changes and deletions only change the
 * data when the owner calls updateTagsAt or deleteItem. Playback state lives in adapter fields set
 * by setPlaying, setNowPlaying and the duration setters, and the views catch up through partial
 * rebinds that carry a "play" or "duration" payload.
 */
package com.syrino.ringtone.module.upload

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.syrino.ringtone.R
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.media.audioplay.NowPlayingMetadata
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.PepperWorkUtils

class UploadAdapter(
    private val context: Context,
    private var mediaFiles: List<UploadMediaFile>,
    private val itemEditedListener: (position: Int, value: List<String>, type: UAListItemEditType) -> Unit,
    private val usableTags: List<String>
) : RecyclerView.Adapter<UploadAdapter.UploadViewHolder>() {

    /**
     * Only read when a "play" payload is bound. setPlaying notifies no row, so it has to be called
     * before setNowPlaying for the new icon to appear.
     */
    private var isPlaying = false
    /**
     * -1 means no row is playing. prevPlaying keeps the last value so that row can be switched
     * back to the play icon.
     */
    private var nowPlaying = -1
    private var prevPlaying = -1
    /**
     * Already formatted, and shared by all rows: whichever row is notified with "duration" shows
     * these strings.
     */
    private var currentDuration: String? = null
    private var totalDuration: String? = null

    /**
     * Builds one chip per tag once, when the holder is created. Binding later only changes which
     * chips are checked.
     */
    class UploadViewHolder(
        itemView: View,
        context: Context,
        private val tags: List<String>,
        itemEditedListener: (
            position: Int,
            value: List<String>,
            type: UAListItemEditType
        ) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {


        val title: TextView = itemView.findViewById(R.id.titleEditText)
        val chipGroup: ChipGroup = itemView.findViewById(R.id.chipGroup)
        val delete: TextView = itemView.findViewById(R.id.delete)
        val crop: TextView = itemView.findViewById(R.id.crop)
        val playPause : AppCompatImageView  = itemView.findViewById(R.id.playPause)
        val currentDuration: TextView = itemView.findViewById(R.id.currentDuration)
        val totalDuration: TextView = itemView.findViewById(R.id.totalDuration)

        init {
            // Add chips
            for (tag in tags) {
                val chip = Chip(chipGroup.context)
                chip.text = context.getText(PepperWorkUtils.uploadTagToString(tag))
                // The raw tag string is kept on the chip and is what the listener receives. The
                // chip text is only the localized label.
                chip.tag = tag
                chip.isClickable = true
                chip.isCheckable = true
                chip.setOnClickListener {
                    LogUtils.d("Updating tags: $tags")
                    val checkedChipTags = mutableListOf<String>()

                    // Some tags exclude each other: checking one unchecks the others
                    val chip = it as Chip
                    // Child indexes 0, 2 and 3 stand for uploadTags[0], [2] and [3], so this needs
                    // the chips to be added in that order. Checking index 0 or 3 unchecks index 2,
                    // and checking index 2 unchecks both 0 and 3. Unchecking a chip changes no
                    // other chip.
                    if (chip.isChecked) {
                        if (chip.tag == PepperWorkUtils.uploadTags[0]) {
                            (chipGroup.getChildAt(2) as Chip).isChecked = false
                        } else if (chip.tag == PepperWorkUtils.uploadTags[3]) {
                            (chipGroup.getChildAt(2) as Chip).isChecked = false
                        } else if (chip.tag == PepperWorkUtils.uploadTags[2]) {
                            (chipGroup.getChildAt(0) as Chip).isChecked = false
                            (chipGroup.getChildAt(3) as Chip).isChecked = false
                        }
                    }

                    // Gathers every checked chip in child order, so the listener gets the full
                    // current selection rather than just the chip that was toggled. When nothing
                    // is checked, the list is empty.
                    for (i in 0 until chipGroup.childCount) {
                        val childChip = chipGroup.getChildAt(i) as Chip
                        if (childChip.isChecked) {
                            childChip.tag?.let {
                                checkedChipTags.add(it.toString())
                            }
                        }
                    }
                    // adapterPosition is the row's position in the data, so it stays correct
                    // after deletions shift rows.
                    itemEditedListener(
                        adapterPosition,
                        checkedChipTags,
                        UAListItemEditType.TAG
                    )
                }
                chipGroup.addView(chip)
            }

            // Set click listeners for the delete, crop and play/pause views
            delete.setOnClickListener {
                // Delete, crop and play/pause carry no value, so each sends an empty list.
                itemEditedListener(adapterPosition, listOf(), UAListItemEditType.DELETE)
            }

            crop.setOnClickListener {
                itemEditedListener(adapterPosition, listOf(), UAListItemEditType.CROP)
            }

            playPause.setOnClickListener {
                LogUtils.d("Upload playpause pressed ")
                itemEditedListener(adapterPosition, listOf(), UAListItemEditType.PLAYPAUSE)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UploadViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_upload, parent, false)
        // Every holder gets the same usableTags, so all rows have the same chips in the same
        // order.
        return UploadViewHolder(view, parent.context, usableTags, itemEditedListener)
    }

    override fun onBindViewHolder(holder: UploadViewHolder, position: Int, payloads: MutableList<Any>) {
        // A "play" payload only swaps the play/pause icon and resets the total duration. For
        // example, with nowPlaying = 2 and isPlaying = true, row 2 gets the pause icon and every
        // other row notified this way gets the play icon. Each row's duration must be non-null
        // here.
        if(payloads.isNotEmpty() && payloads[0] as String == "play"){
            LogUtils.println("更新状态：$isPlaying $position $nowPlaying")
            if(isPlaying && position == nowPlaying){
                holder.playPause.setImageResource(R.drawable.ic_pause_circle_filled_black_30dp)
                holder.totalDuration.text = NowPlayingMetadata.timestampToMSS(context,(mediaFiles[position].duration!!).toLong(),true)
            }else{
                holder.playPause.setImageResource(R.drawable.ic_play_circle_filled_black_30dp)
                holder.totalDuration.text = NowPlayingMetadata.timestampToMSS(context,(mediaFiles[position].duration!!).toLong(),true)
            }
            return
        }
        // A "duration" payload writes only the shared duration strings into the row. A null string
        // leaves that view unchanged.
        if (payloads.isNotEmpty() && payloads[0] as String == "duration") {
            currentDuration?.let { holder.currentDuration.text = it }
            totalDuration?.let { holder.totalDuration.text = it }
        } else {
            // Any other payload falls back to a full bind, then sets the total duration from the
            // row's own file.
            onBindViewHolder(holder, position)
            holder.totalDuration.text = NowPlayingMetadata.timestampToMSS(context,(mediaFiles[position].duration!!).toLong(),true)
        }
    }

    override fun onBindViewHolder(holder: UploadViewHolder, position: Int) {
        val mediaFile = mediaFiles[position]
        // A recycled view can still hold the watcher from its previous row. It is removed before
        // the text is set so the new text is not written into the old row's name.
        if (holder.title.tag != null && holder.title.tag is TextWatcher) {
            holder.title.removeTextChangedListener(holder.title.tag as TextWatcher)
        }
        holder.title.text = mediaFile.name
        // Rows that are not playing show a formatted zero, so a recycled view does not keep
        // another row's progress.
        holder.currentDuration.text = if (position == nowPlaying && currentDuration != null) currentDuration else NowPlayingMetadata.timestampToMSS(context, 0L)

        // Check corresponding chips
        for (chip in holder.chipGroup.children) {
            // Chips are matched to the file's tags by their displayed label, not by chip.tag. For
            // each chip, any tag whose label matches checks it.
            chip as Chip
            chip.isChecked = false
            for (tag in mediaFile.tags) {
                if (chip.text.toString() == holder.itemView.context.getString(
                        PepperWorkUtils.uploadTagToString(tag)
                    )
                ) {
                    chip.isChecked = true
                }
            }
        }

        // Watch for when the title text is updated
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                val title = s.toString()
                // Uses the position captured when the row was bound.
                updateTitleAt(position, title)
            }
        }

        // The watcher is attached only while the title has focus, so text set in code, as in the
        // bind above, never reaches updateTitleAt.
        holder.title.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (hasFocus) {
                    holder.title.addTextChangedListener(watcher)
                } else {
                    holder.title.removeTextChangedListener(watcher)
                }
            }
        }
        // The watcher is kept in the view's tag so the next bind can find it and remove it.
        holder.title.tag = watcher
        // A view that already has focus gets no focus-change callback, so the watcher is attached
        // here instead.
        if (holder.title.hasFocus()) {
            holder.title.addTextChangedListener(watcher)
        }

    }

    override fun getItemCount(): Int {
        return mediaFiles.size
    }

    fun updateTagsAt(position: Int, tags: List<String>) {
        LogUtils.d("Updating tags: $tags")
        // Changes only the data object and notifies no view; the chips that were clicked already
        // show this state.
        mediaFiles[position].tags = tags
    }

    fun updateTitleAt(position: Int, title: String) {
        // Positions past the end are ignored.
        if (position < mediaFiles.size) {
            mediaFiles[position].name = title
        }
    }

    fun deleteItem(position: Int) {
        // Builds a new list rather than changing the one that was passed in. The UploadMediaFile
        // objects themselves are still shared.
        mediaFiles = mediaFiles.toMutableList().apply {
            removeAt(position)
        }.toList()
        notifyItemRemoved(position)
        // Rows after the removed one are rebound so that their positions are refreshed.
        notifyItemRangeChanged(position, mediaFiles.size)
    }

    fun setPlaying(isPlaying: Boolean){
        this.isPlaying = isPlaying
    }

    fun setNowPlaying(position: Int){
        prevPlaying = nowPlaying
        nowPlaying = position
        // Moving from row 2 to row 5 rebinds row 2 and then row 5 with "play". Setting the same
        // position again notifies only once.
        if(prevPlaying != position)notifyItemChanged(prevPlaying,"play")
        notifyItemChanged(nowPlaying, "play")
        return
    }
    fun getMediaFiles(): List<UploadMediaFile>{
        return mediaFiles
    }

    /**
     * The same string is shown by any row that is notified next, so only the position passed here
     * is refreshed now.
     */
    fun setCurrentDuration(position: Int, duration: Long){
        currentDuration = NowPlayingMetadata.timestampToMSS(context,duration)
        notifyItemChanged(position,"duration")
    }

    fun setTotalDuration(position: Int, duration: Long){
        totalDuration = NowPlayingMetadata.timestampToMSS(context,duration)
        notifyItemChanged(position,"duration")
    }

    fun refreshData(newUploadMediaFiles: List<UploadMediaFile>) {
        mediaFiles = newUploadMediaFiles
        // Replaces the list and triggers a full rebind of every row.
        notifyDataSetChanged()
    }
}
