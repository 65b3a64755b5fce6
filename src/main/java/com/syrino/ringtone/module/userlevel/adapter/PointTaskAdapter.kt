/*
 * Binds PointTask records into rows with a name, a remark and a point reward, and shows a finish
 * marker instead of the reward for completed tasks. submitList replaces the list and refreshes all
 * rows.
 */
package com.syrino.ringtone.module.userlevel.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.syrino.ringtone.R
import com.syrino.ringtone.model.base.user.PointTask

class PointTaskAdapter : RecyclerView.Adapter<PointTaskAdapter.PointTaskViewHolder>() {

    private var pointTaskList = emptyList<PointTask>()

    class PointTaskViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Nullable lookups let a row bind even if one of these ids is absent from the layout.
        val taskName: TextView? = itemView.findViewById(R.id.taskName)
        val taskDescription: TextView? = itemView.findViewById(R.id.taskDescription)
        val taskPoint: TextView? = itemView.findViewById(R.id.taskPoint)
        val finishTask: TextView? = itemView.findViewById(R.id.finishTask)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PointTaskViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_point_task, parent, false)
        return PointTaskViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return pointTaskList.size
    }

    override fun onBindViewHolder(holder: PointTaskViewHolder, position: Int) {
        val pointTask = pointTaskList[position]
        holder.taskName?.text = pointTask.actionName
        holder.taskDescription?.text = pointTask.remark
        // Rewards show with a plus sign, so 20 points reads "+20".
        holder.taskPoint?.text = "+${pointTask.points}"
        // Both views are set in each branch, so a recycled row never keeps the previous task's
        // state.
        if (pointTask.completeStatus) {
            holder.taskPoint?.visibility = View.GONE
            holder.finishTask?.visibility = View.VISIBLE
        } else {
            holder.taskPoint?.visibility = View.VISIBLE
            holder.finishTask?.visibility = View.GONE
        }
    }

    /**
     * Stores the caller's list reference and rebinds every row; no diffing is done.
     */
    fun submitList(pointTaskList: List<PointTask>) {
        this.pointTaskList = pointTaskList
        notifyDataSetChanged()
    }
}
