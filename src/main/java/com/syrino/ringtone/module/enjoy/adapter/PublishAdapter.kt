/*
 * Binds a list of upload media files to editable publish rows. In each row the user sets the
 * title, picks one style tab and up to three tag chips, chooses a cover and starts playback. Row
 * clicks go out as an EditType through the constructor's listener. Titles, styles and tags are
 * written straight into the UploadMediaFile objects, and titles also into the view model's
 * position-indexed title list. Styles and sub-tags arrive through updateStyles and updateSubTags,
 * and each triggers a full rebind. A "play" payload redraws only the play icon from isPlaying and
 * nowPlaying, and a "coverUri" payload copies the last cover passed to updateCover into the item.
 * Cover colours come from a Palette built off the main thread, and are posted back to the main
 * thread into coverColors by media uri.
 */
package com.syrino.ringtone.module.enjoy.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.tabs.TabLayout
import com.syrino.ringtone.R
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.module.discovery.TabTag
import com.syrino.ringtone.module.enjoy.viewmodel.PublishViewModel
import com.syrino.ringtone.utils.LanguageUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.widget.GradientConstraint
import com.syrino.ringtone.widget.RoundSimpleDraweeView

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.util.regex.Pattern

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * type picks the row variant. With 2 the crop button is hidden. With 1 the background colour comes
 * only from the item's chosen cover. Other values show a set cover, or a frame taken from the
 * media itself.
 */
class PublishAdapter(
    mediaFiles: List<UploadMediaFile>,
    private val itemEditedListener: (position: Int, tags: List<String>,type: EditType) -> Unit,
    private val type: Int,
    private val publishViewModel: PublishViewModel
) : RecyclerView.Adapter<PublishAdapter.PublishViewHolder>() {
    /**
     * The reference is replaced as a whole by deleteItem and refreshData. The UploadMediaFile
     * objects inside it are changed in place by the update methods and by chip clicks.
     */
    var mediaFiles: List<UploadMediaFile> = mediaFiles
        private set
    /**
     * Set in onCreateViewHolder and read by every bind helper, so it always holds the parent
     * context of the most recently created holder.
     */
    private lateinit var mContext: Context
    /**
     * Style tabs shared by all rows, in tab order: tab index i always maps to styles[i].
     */
    private var styles: MutableList<TabTag> = mutableListOf()
    // 我们代码中保存的是 list<map<String, String?>> 这种类型
    private var subTags: Map<String, List<Map<String, String?>>> = mutableMapOf()
    /**
     * Adapter-wide list of English tag names checked since the last style change, shared by all
     * rows. Each row's own selection is kept in its item's tags.
     */
    private var checkedTags: MutableList<String?> = mutableListOf()
    /**
     * Holds the latest cover from updateCover until a "coverUri" payload bind copies it into that
     * position's item.
     */
    private var coverUri: Uri? = null
    /**
     * Set each time a palette completes, by the media's uri, so a colour follows its item.
     */
    val coverColors = mutableMapOf<Uri, Int>()

    // 记录播放状态
    private var isPlaying: Boolean = false
    // 记录播放位置
    private var prevPlaying = -1
    /**
     * -1 means no row; setNowPlaying moves the old value into prevPlaying before storing the new
     * one.
     */
    private var nowPlaying = -1

    /**
     * Looks up the row's views once and forwards delete, crop, play/pause and cover clicks to the
     * listener with an empty tag list. layoutPosition is read at click time, so the reported
     * position is where the row is now, not where it was bound.
     */
    class PublishViewHolder(itemView: View,context: Context, itemEditedListener: (position: Int, tags: List<String>,type: EditType) -> Unit) : RecyclerView.ViewHolder(itemView) {


        val title: AppCompatEditText = itemView.findViewById(R.id.musicTitle)
        val chipGroup: ChipGroup = itemView.findViewById(R.id.chipGroup)

        val delete: LinearLayout = itemView.findViewById(R.id.deleteLayout)
        val crop: LinearLayout = itemView.findViewById(R.id.cropLayout)

        val playPause: AppCompatImageView = itemView.findViewById(R.id.playPause)

        // 封面图片
        val publishCover: SimpleDraweeView? = itemView.findViewById(R.id.publishCover)

        /**
         * These views are nullable because findViewById returns null when the inflated layout
         * lacks them, and every use goes through a safe call.
         */
        val tabLayout: TabLayout? = itemView.findViewById(R.id.tabTagLayout)

        val publishBackground: GradientConstraint? = itemView.findViewById(R.id.publishBackground)
        val coverChoose: View? = itemView.findViewById(R.id.coverChoose)

        init {
            delete.setOnClickListener {
                itemEditedListener(layoutPosition, listOf(), EditType.DELETE)
            }

            crop.setOnClickListener {
                itemEditedListener(layoutPosition, listOf(), EditType.CROP)
            }

            playPause.setOnClickListener {
                LogUtils.d("Upload playpause pressed ")
                itemEditedListener(layoutPosition, listOf(), EditType.PLAY_PAUSE);
            }

            coverChoose?.setOnClickListener {
                itemEditedListener(layoutPosition, listOf(), EditType.COVER);
            }
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PublishViewHolder {
        mContext = parent.context

        val itemView =
            LayoutInflater.from(mContext).inflate(R.layout.item_publish_page, parent, false)
        return PublishViewHolder(itemView,mContext, itemEditedListener)
    }

    /**
     * Only the first payload is read, cast to String. A payload string that matches neither branch
     * changes nothing, and an empty payload list runs the full bind.
     */
    override fun onBindViewHolder(holder: PublishViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            when (payloads[0] as String) {
                "play" -> {
                    LogUtils.println("更新状态：" + isPlaying + " " + position + " " + nowPlaying)
                    // Pause shows only on the row at nowPlaying while isPlaying is true. For
                    // example, nowPlaying 2 with isPlaying false draws the play icon on row 2.
                    if (isPlaying && position == nowPlaying) {
                        holder.playPause.setImageResource(R.drawable.ic_pause_circle_filled_black_30dp)
                    } else {
                        holder.playPause.setImageResource(R.drawable.ic_play_circle_filled_black_30dp)
                    }
                }
                "coverUri" -> {
                    // The item keeps a new cover only once this payload bind runs, because
                    // updateCover stores it adapter-wide.
                    mediaFiles[position].coverUri = coverUri
                    initCover(holder, mediaFiles[position])
                }
            }
        }
    }

    /**
     * Full bind, in order: seed and restore the title, install the title hooks, attach the tab
     * listener, rebuild the tabs and reselect the item's style, then load the cover.
     */
    override fun onBindViewHolder(holder: PublishViewHolder, position: Int) {

        // Seeded once with one empty string per item, so later reads by position find an entry. An
        // empty entry means the user has typed no title.
        if (publishViewModel.titleList.value == null) {
            val list = mutableListOf<String>()
            mediaFiles.forEach { list.add("") }
            publishViewModel.initTitleList(list)
        }
        // Visibility is never set back because type is fixed for the adapter's life.
        if (type == 2) {
            holder.crop.visibility = View.GONE
        }

        val mediaFile = mediaFiles[position]
        // Strips only a last part that is a file extension: "beat.mp3" becomes "beat", while a name
        // with no dot or an already stripped "my.song" stays unchanged on later binds. A title the
        // user has typed is kept whole instead.
        val extension = mediaFile.name.substringAfterLast(".", "")
        val title = if (MimeTypeMap.getSingleton().hasExtension(extension)) mediaFile.name.substringBeforeLast(".") else mediaFile.name
        // Indexing by position relies on the title list staying as long as mediaFiles. deleteItem
        // drops the matching entry to keep the two aligned.
        val titleList = publishViewModel.titleList.value
        if (titleList != null) {
            // Any watcher attached at this moment sees this setText. Watchers are attached only
            // while the field has focus.
            holder.title.setText(titleList[position])
        }
        // For example, an empty typed title with file "beat.mp3" gives "beat", while a typed
        // "Intro" gives "Intro".
        mediaFiles[position].name = titleList?.get(position)?.ifEmpty { null } ?: title


        // 设置文本变化监听器
        val textWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val newText = s.toString()
                // position is captured by this bind. deleteItem's range change rebinds the rows
                // after it, which replaces the watcher with one holding the shifted position.
                updateTitleAt(position, newText)
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        }

        // 设置焦点变化监听器
        holder.title.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Attaching only while focused means programmatic text changes on an unfocused
                // field are not written back as titles.
                holder.title.addTextChangedListener(textWatcher)
            } else {
                holder.title.removeTextChangedListener(textWatcher)
            }
        }

        // Returning true for an Enter key event consumes it, so Enter adds no new line. A null
        // event, as from an editor action without a key, gives false.
        holder.title.setOnEditorActionListener { v, _, event ->
            event?.keyCode == KeyEvent.KEYCODE_ENTER
        }



        // Holders are reused, so listeners from an earlier bind, holding another captured
        // position, are removed before the new one is added.
        holder.tabLayout?.clearOnTabSelectedListeners()
        holder.tabLayout?.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                val scaleAnimation = ScaleAnimation(
                    1.0f, 1.2f, // 起始和终止x轴缩放比例
                    1.0f, 1.2f, // 起始和终止y轴缩放比例
                    Animation.RELATIVE_TO_SELF, 0.5f, // x轴中心点相对自身
                    Animation.RELATIVE_TO_SELF, 0.5f // y轴中心点相对自身
                )
                // 其他属性，如时长、重复、插入器等
                scaleAnimation.duration = 300
                // fillAfter keeps the selected tab at 1.2x after the animation, and
                // onTabUnselected runs the reverse scale back to 1.0.
                scaleAnimation.fillAfter = true
                tab?.customView?.startAnimation(scaleAnimation)
                tab?.also {
                    val tabIndex = it.position
                    // Sub-tags are loaded before updateStyleAt, because loadSubTagsByStyle
                    // compares the item's old style with the new one to decide whether to clear
                    // its tags.
                    loadSubTagsByStyle(holder, styles[tabIndex].enName)
                    updateStyleAt(position, styles[tabIndex].enName)
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
                val scaleAnimation = ScaleAnimation(
                    1.2f, 1.0f, // 起始和终止x轴缩放比例
                    1.2f, 1.0f, // 起始和终止y轴缩放比例
                    Animation.RELATIVE_TO_SELF, 0.5f, // x轴中心点相对自身
                    Animation.RELATIVE_TO_SELF, 0.5f // y轴中心点相对自身
                )
                // 其他属性，如时长、重复、插入器等
                scaleAnimation.duration = 300
                scaleAnimation.fillAfter = true
                tab?.customView?.startAnimation(scaleAnimation)
            }
        })


        // Tab listener is attached before the tabs are rebuilt: initStyle re-adds the tabs, and
        // TabLayout selects the first tab it adds, which fires onTabSelected. The item's own style
        // and tags are then selected again.
        val (style, tags) = mediaFile.style to mediaFile.tags
        initStyle(holder)
        // With an empty style nothing is restored, so the item keeps the first tab's style from
        // the automatic selection, with its tags cleared.
        if (style.isNotEmpty()) {
            mediaFile.style = style
            mediaFile.tags = tags
            // An unknown style gives index -1, and getTabAt(-1) returns null, so nothing is
            // selected. The item then keeps its restored style while the first tab stays shown.
            holder.tabLayout?.getTabAt(styles.indexOfFirst { it.enName == style })?.select()
        }
        initCover(holder,mediaFile)
    }

    override fun getItemCount(): Int {
        return mediaFiles.size
    }

    /**
     * Rebuilds every tab from styles on each bind. With no styles loaded it leaves the existing
     * tabs untouched. Adding the first tab selects it, which fires the listener attached in
     * onBindViewHolder.
     */
    private fun initStyle(holder: PublishViewHolder) {
        if (styles.isNotEmpty()) {
            holder.tabLayout?.removeAllTabs()
            for (i in styles.indices) {
                val customView =
                    LayoutInflater.from(mContext).inflate(R.layout.item_publish_tag, null, false)
                val tagBackground: RoundSimpleDraweeView = customView.findViewById(R.id.tagBackground)
                tagBackground.setImageURI(styles[i].bgUrl)

                // 设置自定义标签的tag名字属性
                val tagName = customView.findViewById<TextView>(R.id.tagName)
                when(LanguageUtils.getSystemLanguage(mContext)) {
                    "zh" -> {
                        // 非纯英文且超过两个字的中文名在前两个字后换行
                        var name = styles[i].cnName
                        // For example, a four-character name becomes two characters, a newline and
                        // two more. An all-Latin name such as "Rock" is never split, and names of
                        // two characters or fewer stay on one line.
                        if (name.length > 2 && !Pattern.compile("^[A-Za-z]+$").matcher(name).matches()) {
                            val firstTwo = name.substring(0, 2)
                            val rest = name.substring(2)
                            name = "$firstTwo\n$rest"
                        }
                        tagName.text = name
                    }
                    else -> {
                        tagName.text = styles[i].enName
                    }
                }

                holder.tabLayout?.let {
                    it.addTab(it.newTab().setCustomView(customView))
                }
            }
        }
    }

    /**
     * With type 1, only the item's chosen cover is loaded and coloured, and an item without one is
     * left as it is. Other types show a set cover as given. Without a cover, they pull a frame
     * from the media in the background, then show and colour it.
     */
    private fun initCover(holder: PublishViewHolder, item: UploadMediaFile) {
        if (type == 1) {
            val itemCoverUri = item.coverUri
            if (itemCoverUri != null) {
                holder.publishCover?.setImageURI(item.coverUri, mContext)
                try {
                    // Decoded on the calling thread. A missing file throws FileNotFoundException,
                    // which is caught below and falls back to the default background.
                    val bitmap = MediaStore.Images.Media.getBitmap(
                        mContext.contentResolver, itemCoverUri
                    )
                    GlobalScope.launch(Dispatchers.IO) {
                        Palette.from(bitmap).generate(object: Palette.PaletteAsyncListener {
                            override fun onGenerated(p0: Palette?) {
                                p0?.also { palette ->
                                    // Access various swatch colors and information
                                    var mostDominantSwatch = palette.mutedSwatch
                                    // The muted swatch is preferred. Otherwise the first non-null
                                    // entry of palette.swatches is used, and with none no colour
                                    // is set.
                                    if (mostDominantSwatch == null) {
                                        for (swatch in palette.swatches) {
                                            // The elvis continue skips null entries, and break
                                            // stops at the first real swatch.
                                            mostDominantSwatch = swatch ?: continue
                                            break
                                        }
                                    }
                                    mostDominantSwatch?.also {
                                        // The gradient and coverColors are only touched on the
                                        // main thread, and the gradient only while the row still
                                        // shows this item.
                                        CoroutineScope(Dispatchers.Main).launch {
                                            // An unbound holder reports NO_POSITION (-1), and
                                            // getOrNull(-1) is null, so a detached row is never
                                            // painted.
                                            if (mediaFiles.getOrNull(holder.bindingAdapterPosition)?.uri == item.uri) {
                                                holder.publishBackground?.setMainGradientColor(it.rgb)
                                            }
                                            coverColors[item.uri] = it.rgb
                                        }
                                    }
                                }
                            }
                        })
                    }
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                    // Default background used when the cover file cannot be opened.
                    holder.publishBackground?.setBackgroundResource(R.drawable.bg_publish_music)
                }
            }
        } else if (item.coverUri != null) {
            holder.publishCover?.setImageURI(item.coverUri, mContext)
        }
        else {
            // No cover is set, so a frame is read from the media on the IO dispatcher. release
            // runs in finally, so the retriever is freed both after a frame and after an
            // exception.
            GlobalScope.launch(Dispatchers.IO) {
                val retriever = MediaMetadataRetriever()
                val bitmap = try {
                    retriever.setDataSource(mContext, item.uri)
                    // Can be null when no frame can be obtained, and then nothing is drawn or
                    // coloured.
                    retriever.frameAtTime
                } catch (e: java.lang.RuntimeException) {
                    e.printStackTrace()
                    null
                } finally {
                    retriever.release()
                }
                bitmap?.also { frame ->
                    val outputStream = ByteArrayOutputStream()
                    // The frame is encoded to PNG bytes and decoded again before the palette is
                    // built. PNG is lossless, so the quality value 50 is ignored.
                    frame.compress(Bitmap.CompressFormat.PNG, 50, outputStream)
                    val inputStream = ByteArrayInputStream(outputStream.toByteArray())
                    val imageBitmap = BitmapFactory.decodeStream(inputStream)
                    Palette.from(imageBitmap).generate(object: Palette.PaletteAsyncListener {
                        override fun onGenerated(p0: Palette?) {
                            p0?.also { palette ->
                                // Access various swatch colors and information
                                var mostDominantSwatch = palette.mutedSwatch
                                if (mostDominantSwatch == null) {
                                    for (swatch in palette.swatches) {
                                        mostDominantSwatch = swatch ?: continue
                                        break
                                    }
                                }
                                CoroutineScope(Dispatchers.Main).launch {
                                    // The frame is shown even when no swatch was found. Frame and
                                    // colour are drawn only while the row still shows this item;
                                    // the colour is kept for the item either way.
                                    val shown = mediaFiles.getOrNull(holder.bindingAdapterPosition)?.uri == item.uri
                                    if (shown) holder.publishCover?.setImageBitmap(imageBitmap)
                                    mostDominantSwatch?.also {
                                        if (shown) holder.publishBackground?.setMainGradientColor(it.rgb)
                                        coverColors[item.uri] = it.rgb
                                    }
                                }
                            }
                        }
                    })
                }
            }
        }

    }

    /**
     * No notify is sent, so the chips keep showing the old selection until the row is rebound.
     */
    fun updateTagsAt(position: Int, tags: List<String>) {
        LogUtils.d("Updating tags: $tags")
        mediaFiles[position].tags = tags
    }

    /**
     * Positions at or past the end are ignored, such as a watcher firing after its item was
     * deleted. Otherwise the item name and the view model's list are updated together.
     */
    fun updateTitleAt(position: Int, newTitle: String) {
        if (position < mediaFiles.size) {
            mediaFiles[position].name = newTitle // 更新PublishView中的标题
            publishViewModel.updateTitleList(position, newTitle)
        }
    }

    /**
     * Positions at or past the end are ignored. No rebind follows, so the tabs are not redrawn.
     */
    fun updateStyleAt(position: Int, style: String) {
        if(position < mediaFiles.size) {
            mediaFiles[position].style = style
        }
    }

    /**
     * Builds a new list without the item, so the previous list object is left unchanged. The range
     * change rebinds the following rows so their captured positions shift down. The view model's
     * title at the same index is then dropped to keep titles aligned with items.
     */
    fun deleteItem(position: Int) {
        mediaFiles = mediaFiles.toMutableList().also {
            it.removeAt(position)
        }.toList()
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, mediaFiles.size)
        publishViewModel.deleteTitleByPosition(position)
    }

    /**
     * Only stores the flag. The icon changes on the next "play" payload bind, which setNowPlaying
     * sends, so this is called first.
     */
    fun setPlaying(play: Boolean) {
        isPlaying = play
    }

    /**
     * prevPlaying is recorded, but only the new position gets a "play" rebind. The previous row's
     * icon is redrawn only when it is notified separately.
     */
    fun setNowPlaying(position: Int) {
        prevPlaying = nowPlaying
        nowPlaying = position
        notifyItemChanged(position, "play")
    }

    /**
     * The title list is not reseeded, because seeding happens only while it is null. Its length
     * then comes from the earlier list.
     */
    fun refreshData(newUploadMediaFiles: List<UploadMediaFile>) {
        mediaFiles = newUploadMediaFiles
        notifyDataSetChanged()
    }

    /**
     * Full rebind, so every row rebuilds its tabs and reselects its style from the new list.
     */
    fun updateStyles(newStyles: MutableList<TabTag>) {
        this.styles = newStyles
        notifyDataSetChanged()
    }

    /**
     * Full rebind, so the selected tab of each row rebuilds its chips from the new map.
     */
    fun updateSubTags(newWays: Map<String, List<Map<String, String?>>>) {
        this.subTags = newWays
        notifyDataSetChanged()
    }

    // 封面有变化
    fun updateCover(position: Int, uri: Uri) {
        // Kept adapter-wide and applied to the item only in the "coverUri" branch of the payload
        // bind. A second call before that bind overwrites it.
        coverUri = uri
        notifyItemChanged(position, "coverUri")
    }

    /**
     * Choosing another style discards all checked tags, because tags belong to one style. The chips are
     * rebuilt from that style's entry only, and a style with no entry leaves the group empty.
     */
    fun loadSubTagsByStyle(holder: PublishViewHolder, style: String) {
        // The holder's current layoutPosition picks the item, so chips always act on the item the
        // row shows now, not on a captured index.
        if (mediaFiles[holder.layoutPosition].style != style) {
            checkedTags.clear()
            mediaFiles[holder.layoutPosition].tags = listOf()
        }
        holder.chipGroup.removeAllViews()
        // Only the entry whose key equals the style builds chips, and break ends the scan after
        // it.
        for (styleEntry in subTags.entries.iterator()) {
            if (styleEntry.key != style) {
                continue
            }
            // Create chips for each item and add them as child views
            for (item in styleEntry.value) {
                val chip = Chip(mContext)
                chip.isCheckable = true
                // A chip starts checked when its English name is among the item's tags. A missing
                // "en" gives null, which matches no tag.
                chip.isChecked = item["en"] in mediaFiles[holder.layoutPosition].tags
                chip.setOnClickListener {
                    val en = item["en"]
                    en?.also {
                        if (chip.isChecked) {
                            // The click has already checked the chip when this test runs, so a
                            // fourth pick is undone. For example, with tags [a, b, c] a click on d
                            // shows the toast and unchecks d, keeping three.
                            if (mediaFiles[holder.layoutPosition].tags.size == 3) {
                                Toast.makeText(mContext, "最多选择3个标签", Toast.LENGTH_SHORT).show()
                                chip.isChecked = false
                            } else {
                                checkedTags.add(it)
                                mediaFiles[holder.layoutPosition].tags =
                                    mediaFiles[holder.layoutPosition].tags.toMutableList().apply {
                                        // A new list is built and assigned, so the item's tags are
                                        // replaced as a whole instead of changed in place.
                                        add(it)
                                    }
                            }
                        } else {
                            checkedTags.remove(it)
                            mediaFiles[holder.layoutPosition].tags =
                                mediaFiles[holder.layoutPosition].tags.toMutableList().apply {
                                    remove(en)
                                }
                        }
                    }

                    LogUtils.d("当前Tags：" + mediaFiles[holder.layoutPosition].tags)
                }
                // Any language other than "zh" shows the English tag.
                when (LanguageUtils.getSystemLanguage(mContext)) {
                    "zh" -> chip.text = mContext.resources.getString(
                            R.string.publish_tag_chip_text, item["cn"]
                        )
                    else -> chip.text = mContext.resources.getString(
                            R.string.publish_tag_chip_text, item["en"]
                        )
                }
                holder.chipGroup.addView(chip)
            }
            break;
        }
        LogUtils.d("当前Tags：" + mediaFiles[holder.layoutPosition].tags)
    }
}
