/*
 * Shows a three-column grid of avatar pendants of one type, loaded through the activity-scoped
 * PointViewModel, and lets the user preview and apply one. newInstance packs the avatar URL and
 * pendant type into arguments. onViewCreated reads them, observes the pendant list and wires the
 * adapter, and an item click opens a preview dialog. The dialog draws the pendant over the user's
 * avatar and enables its button only for unlocked pendants. A successful update writes the new URL
 * into the shared pendantUrl LiveData and dismisses the dialog.
 */
package com.syrino.ringtone.module.userlevel.view

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.model.base.user.UserPendant
import com.syrino.ringtone.module.userlevel.viewmodel.PointViewModel
import com.syrino.ringtone.utils.PxUtils

/**
 * These keys are written by newInstance and read back in onViewCreated, so both must use the same
 * constants.
 */
private const val AVATAR_URL = "avatar_url"
private const val PENDANT_TYPE = "pendant_type"

class PendantFragment : Fragment() {
    private var avatarUrl: String? = null
    /**
     * If the fragment has no arguments, the request in onViewCreated uses this default of 1; if
     * arguments exist but lack the key, getInt yields 0 instead.
     */
    private var pendantType = 1
    /**
     * Scoped to the host activity, so values set here are seen by any fragment of that activity
     * that obtains PointViewModel the same way.
     */
    private val pointViewModel: PointViewModel by activityViewModels()
    private lateinit var adapter: PendantAdapter
    /**
     * Holds only the most recently shown dialog, which is what closeChoosePendantDialog and the
     * update observer dismiss.
     */
    private lateinit var dialog: AlertDialog

    companion object {
        /**
         * @return A new instance of fragment [PendantFragment].
         */
        fun newInstance(avatarUrl: String, pendantType: Int): PendantFragment {
            val fragment = PendantFragment()
            val args = Bundle()
            args.putString(AVATAR_URL, avatarUrl)
            args.putInt(PENDANT_TYPE, pendantType)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return LayoutInflater.from(requireContext()).inflate(
            R.layout.fragment_pendant,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Arguments are read here, so they are re-read each time the view is recreated.
        arguments?.let {
            avatarUrl = it.getString(AVATAR_URL)
            pendantType = it.getInt(PENDANT_TYPE)
        }
        // This observer is registered before adapter is assigned below. LiveData delivers only
        // once viewLifecycleOwner is started, which is after this method returns, so adapter is
        // set by the time the SUCCESS branch runs.
        pointViewModel.getPendantsByType(requireContext(), pendantType)
            .observe(viewLifecycleOwner) {
                // Only SUCCESS with non-null data updates the grid; every other status leaves the
                // current list as it is.
                when (it.status) {
                    Status.SUCCESS -> {
                        it.data?.let { list ->
                            adapter.submitList(list)
                        }
                    }

                    else -> {}
                }
            }
        requireView().findViewById<RecyclerView>(R.id.pendantRecyclerView).let {
            it.layoutManager =
                GridLayoutManager(
                    requireContext(),
                    3
                )
            // The position argument is ignored; the dialog needs only the clicked pendant.
            adapter = PendantAdapter { pendant, _ ->
                showChoosePendantDialog(pendant)
            }
            it.adapter = adapter
        }
    }

    /**
     * 展示选择或取消挂件的dialog
     */
    private fun showChoosePendantDialog(pendant: UserPendant) {
        // 1.填充布局
        val view = LayoutInflater.from(requireContext())
            .inflate(R.layout.layout_choose_avatar_pendant, null, false)
        // 2.绑定控件与数据
        // 2.1 展示选择的挂件效果
        view.findViewById<SimpleDraweeView>(R.id.ivPendant).setImageURI(pendant.pendantUrl)
        // 2.2 展示用户头像与挂件
        view.findViewById<SimpleDraweeView>(R.id.ivAvatar).setImageURI(avatarUrl)
        // 2.3 挂件名称
        view.findViewById<TextView>(R.id.pendantName).text = pendant.pendantName

        //2.4 使用按钮文案
        val addPendantBtn = view.findViewById<AppCompatButton>(R.id.addPendant)
        // Every pendant gets the same label; the lock state is shown by enablement and the hint
        // below.
        addPendantBtn.text = requireContext().resources.getString(R.string.pendant_unuse_button)
        // 3.绑定事件
        // 3.1 关闭dialog
        view.findViewById<AppCompatImageView>(R.id.ivClose).setOnClickListener {
            closeChoosePendantDialog()
        }
        addPendantBtn.let {
            // A locked pendant gets a disabled button at 0.5 alpha with the hint visible. An
            // unlocked one gets full alpha, and its hint is INVISIBLE, so it still takes layout
            // space.
            if (pendant.unlock) {
                // 挂件已解锁
                it.isEnabled = true
                it.alpha = 1.0f
                val lackOfHint = view.findViewById<TextView>(R.id.lackOfPointHint)
                lackOfHint.visibility = View.INVISIBLE
            } else {
                // 挂件未解锁
                it.isEnabled = false
                it.alpha = 0.5f
                val lackOfHint = view.findViewById<TextView>(R.id.lackOfPointHint)
                lackOfHint.visibility = View.VISIBLE
            }
        }

        addPendantBtn.setOnClickListener {
            // 设置挂件
            if (pendant.unlock) {
                // Each tap calls updatePendant and observes the returned LiveData for the lifetime
                // of the fragment's view.
                pointViewModel.updatePendant(requireContext(), pendant.pendantId)
                    .observe(viewLifecycleOwner) {
                        when (it.status) {
                            Status.SUCCESS -> {
                                // Writing to the activity-scoped pendantUrl lets its other
                                // observers pick up the newly applied pendant.
                                pointViewModel.pendantUrl.value = pendant.pendantUrl
                                Toast.makeText(requireContext(), "设置成功", Toast.LENGTH_SHORT).show()
                                dialog.dismiss()
                            }

                            else -> {}
                        }
                    }
            }
        }
        // The builder shows the dialog, then its window is sized to 320 by 330 dp converted to
        // pixels and given the rounded background.
        dialog = MaterialAlertDialogBuilder(requireContext()).setView(view).show()
        dialog.window?.setLayout(
            PxUtils.dip2px(requireContext(), 320f),
            PxUtils.dip2px(requireContext(), 330f)
        )
        dialog.window?.setBackgroundDrawableResource(R.drawable.bg_all_round_16dp)
        dialog.show()
    }


    /**
     * 关闭挂件选择dialog
     */
    private fun closeChoosePendantDialog() {
        dialog.dismiss()
    }


    /**
     * The click callback receives the pendant and its layout position, and submitList replaces the
     * list wholesale.
     */
    class PendantAdapter(private val listener: ((pendant: UserPendant, position: Int) -> Unit)) :
        RecyclerView.Adapter<PendantAdapter.PendantViewHolder>() {
        private lateinit var mContext: Context
        private var pendantList: List<UserPendant> = emptyList()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PendantViewHolder {
            mContext = parent.context
            val view = LayoutInflater.from(mContext).inflate(R.layout.item_pendant, parent, false)
            return PendantViewHolder(view, listener)
        }

        override fun onBindViewHolder(holder: PendantViewHolder, position: Int) {
            val itemData = pendantList[position]
            // The holder keeps the bound pendant, so its click listener, set once in init, reports
            // the current item rather than the one it was created for.
            holder.pendant = itemData
            holder.pendantImageView?.setImageURI(itemData.pendantUrl)
            holder.pendantName?.text = itemData.pendantName

        }

        override fun getItemCount(): Int {
            return pendantList.size
        }

        fun submitList(pendantList: List<UserPendant>) {
            this.pendantList = pendantList
            // No diffing is done, so every visible item is rebound.
            notifyDataSetChanged()
        }

        class PendantViewHolder(
            itemView: View,
            listener: (pendant: UserPendant, position: Int) -> Unit
        ) :
            RecyclerView.ViewHolder(itemView) {
            /**
             * These are nullable because findViewById returns null if the item layout lacks the
             * id, and binding uses safe calls.
             */
            val pendantImageView: SimpleDraweeView? = itemView.findViewById(R.id.pendantImageView)
            val pendantName: TextView? = itemView.findViewById(R.id.pendantName)
            var pendant: UserPendant? = null

            init {
                itemView.setOnClickListener {
                    // A click before the first bind is ignored because pendant is still null.
                    pendant?.let { it1 ->
                        listener.invoke(it1, layoutPosition)
                    }
                }
            }
        }
    }
}
