/*
 * Shows search results for accounts in a list and lets the user follow a listed account or open
 * its profile. onViewCreated builds the list and its adapter, so refreshData may only run after
 * the view exists. Each refreshData call swaps in new LiveData sources for the given name. One
 * feeds the adapter, and the other toggles the no-result hint and stores the latest account list.
 * Row clicks write followId, which then drives either the follow request or the profile screen.
 */
package com.syrino.ringtone.module.search.view

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.model.account.SearchAccount
import com.syrino.ringtone.module.profile.view.ProfileActivity
import com.syrino.ringtone.module.profile.viewmodel.FollowViewModel
import com.syrino.ringtone.module.search.adapter.SearchUserAdapter
import com.syrino.ringtone.module.search.viewmodel.SearchViewModel
import com.syrino.ringtone.utils.AccountUtils
import com.syrino.ringtone.utils.LogUtils
import com.syrino.ringtone.utils.ToastUtils
import jp.wasabeef.recyclerview.animators.FadeInUpAnimator

class SearchUserFragment : Fragment(R.layout.fragment_search_user) {

    /**
     * Scoped to the host activity, so it is shared with the activity; followViewModel below
     * belongs to this fragment alone.
     */
    private val viewModel: SearchViewModel by activityViewModels()
    internal val followViewModel: FollowViewModel by viewModels()
    private lateinit var adapter: SearchUserAdapter
    internal lateinit var pepperAccountList: List<SearchAccount>
    /**
     * Holds the accountId of the last clicked row, and stays -1 until a row is clicked.
     */
    internal var followId: Long = -1
    private var accountId: Long = -1
    /**
     * Kept so the next refreshData can detach the previous query's observers before attaching new
     * ones, so that old results stop reaching the list.
     */
    private var workSource: LiveData<*>? = null
    private var accountsSource: LiveData<*>? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
    }

    private fun initUI() {
        requireView()

            .findViewById<RecyclerView>(R.id.recyclerView).apply {
                layoutManager = LinearLayoutManager(this@SearchUserFragment.context);
                // New rows fade in over 300 ms, while changed rows animate over 150 ms.
                itemAnimator = FadeInUpAnimator().apply {
                    addDuration = 300
                    changeDuration = 150
                }
            };

        adapter = SearchUserAdapter()
        requireView()
            .findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        adapter.setOnItemClickListener(object : SearchUserAdapter.OnItemClickListener {
            override fun onClick(v: View, position: Int) {
                // Set before branching on the clicked view, so both the follow request and the
                // profile screen use the clicked row's account.
                followId = adapter.currentList!![position]!!.accountId
                when (v.id) {
                    R.id.followButton -> {
                        LogUtils.d("FOLLOW clicked")
                        // Every click adds a new observer to the LiveData that follow returns, and
                        // that observer lives as long as the view lifecycle.
                        followViewModel.follow(requireContext(), followId).observe(viewLifecycleOwner) {
                            when (it.status) {
                                Status.SUCCESS -> {
                                    LogUtils.d("FOLLOW before update ${it.data!!.unfollowed}")
                                    // The button is shown as followed when unfollowed is false;
                                    // for example, unfollowed=true renders the not-followed state.
                                    FollowViewModel.updateImageViewForSearch(
                                        v as AppCompatImageView,
                                        requireContext(),
                                        !it.data!!.unfollowed
                                    )
                                }
                                Status.ERROR -> {
                                    ToastUtils.show(requireContext(), R.string.follow_failed)
                                }
                                else -> {}
                            }
                        }
                    }
                    R.id.searchUserItem -> {
                        println("你点击了：$position ${adapter.currentList!![position]}")
                        // The profile opens only when requireLogin returns false.
                        if (!AccountUtils.requireLogin(requireContext())) {
                            startActivity(ProfileActivity.newIntent(requireContext(), followId))
                        }
                    }
                }
            }
        })
    }

    /**
     * Needs the view to exist, because it uses requireContext, viewLifecycleOwner and the adapter
     * that initUI creates.
     */
    fun refreshData(name: String) {
        workSource?.removeObservers(viewLifecycleOwner)
        accountsSource?.removeObservers(viewLifecycleOwner)
        viewModel.createWorkSourceByName(requireContext(), name).also { workSource = it }.observe(viewLifecycleOwner, {
            adapter.submitList(it)
        })
        // Applies the current value at once when one is present; when the value is null, the hint
        // waits for the observer below.
        viewModel.getSearchAccounts(name).value?.run {
            setNoContentBackground(this.isNotEmpty())
        }
        viewModel.getSearchAccounts(name).also { accountsSource = it }.observe(viewLifecycleOwner, Observer {
            setNoContentBackground(it.isNotEmpty())
            pepperAccountList = it
        })
    }

    /**
     * When state is true the list shows and the hint hides, and the reverse when it is false;
     * INVISIBLE keeps each view's layout space.
     */
    private fun setNoContentBackground(state: Boolean) {
        requireView().apply {
            findViewById<RecyclerView>(R.id.recyclerView).visibility =
                if (state) View.VISIBLE else View.INVISIBLE
            findViewById<TextView>(R.id.noResultHint).visibility =
                if (state) View.INVISIBLE else View.VISIBLE
        }
    }
}
