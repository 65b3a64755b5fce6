/*
 * Binds MusicTrace records into rows that show a title, a count with its unit and a percent line,
 * with a background drawable picked from each record's key. submitList swaps in the whole list and
 * triggers a full rebind. The Context used to format strings is captured when a holder is created
 * and is reused in every bind.
 */
package com.syrino.ringtone.module.userlevel.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.syrino.ringtone.R
import com.syrino.ringtone.model.base.user.MusicTrace

class MusicTraceAdapter : RecyclerView.Adapter<MusicTraceAdapter.TraceViewHolder>() {

    private var traceList = emptyList<MusicTrace>()
    private lateinit var mContext: Context

    class TraceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These lookups are nullable, so a layout missing one of these ids leaves that field null
         * and the safe calls skip it.
         */
        var musicTraceTitle: TextView? = itemView.findViewById(R.id.musicTraceTitle)
        var musicTraceCount: TextView? = itemView.findViewById(R.id.musicTraceCount)
        var musicTracePercent: TextView? = itemView.findViewById(R.id.musicTracePercent)
        var traceBackground: ConstraintLayout? = itemView.findViewById(R.id.traceBackground)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TraceViewHolder {
        // Kept for onBindViewHolder, which formats its strings through this context.
        mContext = parent.context
        val itemView =
            LayoutInflater.from(mContext).inflate(R.layout.item_music_trace, parent, false)
        return TraceViewHolder(itemView)
    }


    override fun onBindViewHolder(holder: TraceViewHolder, position: Int) {
        val musicTrace = traceList[position]
        holder.musicTraceTitle?.text = musicTrace.musicTraceTitle
        // The percent gets its % sign here before it goes into the format string, so a value of 35
        // is passed as "35%".
        holder.musicTracePercent?.text = mContext.resources.getString(
            R.string.more_than_percent_user,
            "${musicTrace.musicTracePercent}%"
        )
        holder.musicTraceCount?.text = mContext.resources.getString(
            R.string.the_number_of_each_trace_type,
            musicTrace.musicTraceCount,
            (musicTrace.unit)
        )

        // Only these six keys set a background; any other key leaves the view's current background
        // as it is.
        when (musicTrace.key) {
            "collection" -> {
                holder.traceBackground?.setBackgroundResource(R.drawable.bg_trace_like)
            }

            "signIn" -> {
                holder.traceBackground?.setBackgroundResource(R.drawable.bg_trace_login)
            }

            "upload" -> {
                holder.traceBackground?.setBackgroundResource(R.drawable.bg_trace_upload)
            }

            "play" -> {
                holder.traceBackground?.setBackgroundResource(R.drawable.bg_trace_play)
            }

            "share" -> {
                holder.traceBackground?.setBackgroundResource(R.drawable.bg_trace_share)
            }

            "comment" -> {
                holder.traceBackground?.setBackgroundResource(R.drawable.bg_trace_comment)
            }

        }
    }

    override fun getItemCount(): Int {
        return traceList.size
    }

    /**
     * Keeps the given list reference and redraws every row, since no per-item difference is
     * computed.
     */
    fun submitList(traceList: List<MusicTrace>) {
        this.traceList = traceList
        notifyDataSetChanged()
    }
}
