/*
 * Shows video files as tiles with a duration label, a check mark and a thumbnail taken from a
 * frame of the video. The check mark is shown or hidden through its alpha, and a tap reports the
 * state opposite to that alpha. A "check" payload rebind only fades the mark. A full bind resets
 * the tile and starts a background frame load, cancelling the holder's previous load. The holder's
 * item field lets a finished load tell whether the holder has since been rebound.
 */
package com.syrino.ringtone.module.upload.view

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
import com.syrino.ringtone.utils.StringUtils

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PickupFileVideoAdapter(
    mediaFiles: List<UploadMediaFile>,
    private val itemOnClickListener: (Int, Boolean) -> Unit
) : PickupFileAdapter<PickupFileVideoAdapter.PickupViewHolder>(mediaFiles) {

    /**
     * Set in onCreateViewHolder, which RecyclerView calls before binding any holder, so it is
     * ready when the frame loader reads it.
     */
    private lateinit var mContext: Context

    override fun onBindViewHolder(holder: PickupViewHolder, position: Int, payloads: MutableList<Any>) {
        // Only the first payload is read, and it is cast to String, so any other type throws a
        // ClassCastException. Any string other than "check" changes nothing.
        if (payloads.isNotEmpty()) {
            (payloads[0] as String).run {
                when (this) {
                    "check" -> {
                        if (mediaFiles[position].checked) {
                            holder.checked.animate().apply {
                                alpha(1f)
                                start()
                            }
                        } else {
                            holder.checked.animate().apply {
                                alpha(0f)
                                start()
                            }
                        }
                    }
                }
            }
        } else {
            // With no payload, this falls back to the full bind below.
            onBindViewHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PickupViewHolder {
        mContext = parent.context
        return PickupViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_pickup_video, parent, false),
            itemOnClickListener
        )
    }

    override fun onBindViewHolder(holder: PickupViewHolder, position: Int) {
        val data = mediaFiles[position]

        holder.duration.text = StringUtils.formatSecToMin(data.duration / 1000)
        // Alpha is the only check state on the tile. The click listener reads it back, so it must
        // stay exactly 1f or 0f.
        if (data.checked) {
            holder.checked.alpha = 1f
        } else {
            holder.checked.alpha = 0f
        }

        // Grab a frame off the main thread, then show it as the thumbnail
        holder.job?.cancel()
        // The item is set before launching, so the main-thread check below compares against the
        // data bound most recently.
        holder.item = data
        // Cancelling does not interrupt the blocking retriever calls, so an old load may still
        // finish, and the identity check prevents it from overwriting a newer tile.
        holder.job = GlobalScope.launch(Dispatchers.IO) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(mContext, data.uri)
                // If no frame is available, the load ends here and leaves the thumbnail as it was,
                // while finally still releases the retriever.
                val bitmap = retriever.frameAtTime ?: return@launch
                val bos = ByteArrayOutputStream()
                // PNG is lossless, so the quality value of 50 has no effect; the round trip only
                // produces a separately decoded bitmap.
                bitmap.compress(Bitmap.CompressFormat.PNG, 50, bos)
                val bitmapResult = BitmapFactory.decodeStream(ByteArrayInputStream(bos.toByteArray()))
                withContext(Dispatchers.Main) {
                    // Reference comparison: a holder reused for another file fails this check, and
                    // the old frame is dropped.
                    if (holder.item === data) {
                        holder.thumbnail.setImageBitmap(bitmapResult)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                retriever.release()
            }
        }
    }

    class PickupViewHolder(itemView: View, itemOnClickListener: (Int, Boolean) -> Unit) :
        RecyclerView.ViewHolder(itemView) {

        val thumbnail: SimpleDraweeView = itemView.findViewById(R.id.thumbnail)
        val duration: TextView = itemView.findViewById(R.id.duration)
        val checked: AppCompatImageView = itemView.findViewById(R.id.checked)
        var item: UploadMediaFile? = null
        var job: Job? = null

        init {
            itemView.setOnClickListener {
                // Alpha 0f reports true, a request to check, and 1f reports false. An alpha caught
                // mid-fade also reports true.
                itemOnClickListener.invoke(layoutPosition, checked.alpha != 1f)
            }
        }
    }

}
