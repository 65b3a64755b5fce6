/*
 * Binds a list of upload media files to RecyclerView rows, each showing a duration label, a check
 * mark and a thumbnail frame read from the video. The check mark's alpha (1 or 0) mirrors the
 * file's checked flag and is read back on click to tell the listener which state the user is
 * asking for. Every full bind starts a background coroutine for the thumbnail, and a per-holder
 * item reference stops a late result from landing on a recycled row. A "check" payload only
 * animates the check mark, while an empty payload list falls back to the full bind.
 */
package com.syrino.ringtone.module.extract.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.syrino.ringtone.R
import com.syrino.ringtone.database.entities.UploadMediaFile
import com.syrino.ringtone.module.common.adapter.UploadSelectAdapter
import com.syrino.ringtone.utils.StringUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UploadSelectVideoAdapter(mediaFiles: MutableList<UploadMediaFile>, private val itemOnClickListener: (Int, Boolean) -> Unit) : UploadSelectAdapter<UploadSelectVideoAdapter.PickupViewHolder>(mediaFiles){

    /**
     * Set in onCreateViewHolder, so the background thumbnail work in onBindViewHolder relies on a
     * holder having been created first.
     */
    private lateinit var mContext: Context

    class PickupViewHolder(itemView: View, itemOnClickListener: (Int, Boolean) -> Unit) : RecyclerView.ViewHolder(itemView) {

        var item: UploadMediaFile? = null
        val thumbnail: SimpleDraweeView = itemView.findViewById(R.id.thumbnail)
        val duration: TextView = itemView.findViewById(R.id.duration)
        val checked: AppCompatImageView = itemView.findViewById(R.id.checked)

        init {
            itemView.setOnClickListener {
                // The second argument is the requested new state: alpha 0 (unchecked) gives true,
                // alpha 1 gives false.
                itemOnClickListener(layoutPosition, checked.alpha != 1F)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UploadSelectVideoAdapter.PickupViewHolder {
        mContext = parent.context
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_upload_select_video, parent, false)
        return PickupViewHolder(view, itemOnClickListener)
    }

    override fun onBindViewHolder(holder: PickupViewHolder, position: Int) {

        val file = mediaFiles[position] as UploadMediaFile
        // The file's duration is divided by 1000 before being formatted as minutes.
        holder.duration.text = StringUtils.formatSecToMin(file.duration / 1000)
        if (file.checked){
            holder.checked.alpha = 1F
        }else{
            holder.checked.alpha = 0F
        }

        // Extract the first video frame off the main thread, then show it on the main thread
        holder.item = file
        GlobalScope.launch(Dispatchers.IO) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(mContext, (file.uri))
                // A null frame ends the coroutine with no thumbnail, but the finally block still
                // releases the retriever.
                val bitmap = retriever.frameAtTime ?: return@launch
                val byteArrayOutputStream = ByteArrayOutputStream()
                bitmap.compress(Bitmap.CompressFormat.PNG, 50, byteArrayOutputStream)
                // The frame is written to PNG in memory and decoded again into a separate bitmap.
                val bitmapCompress = BitmapFactory.decodeStream(ByteArrayInputStream(byteArrayOutputStream.toByteArray()))
                withContext(Dispatchers.Main){
                    // If the holder was rebound to another file during the background work, the
                    // frame is dropped instead of showing on the wrong row.
                    if (holder.item === file) {
                        holder.thumbnail.setImageBitmap(bitmapCompress)
                    }
                }
            }catch (e: java.lang.RuntimeException){
                e.printStackTrace()
            } finally {
                retriever.release()
            }
        }

    }

    override fun onBindViewHolder(holder: UploadSelectVideoAdapter.PickupViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isNotEmpty()){
            // Only the first payload is read, and strings other than "check" do nothing.
            when(payloads[0] as String){
                "check" ->{
                    val file = mediaFiles[position] as UploadMediaFile
                    if (file.checked){
                        val animator = holder.checked.animate()
                        animator.alpha(1F)
                        animator.start()
                    }else{
                        val animator = holder.checked.animate()
                        animator.alpha(0F)
                        animator.start()
                    }
                }
            }
        }else{
            // With no payloads this does a full bind, which also reloads the thumbnail.
            onBindViewHolder(holder, position)
        }
    }
}
