/*
 * Shows the user's point total and a list of daily point tasks. The total comes from the launching
 * intent. Only when that value is zero is it fetched through PointViewModel.getUserLevelDetail.
 * The task list is fetched with getDailyMission and handed to a PointTaskAdapter with submitList.
 * Both observers ignore every status other than SUCCESS, so on failure the screen keeps the intent
 * value and an empty list.
 */
package com.syrino.ringtone.module.userlevel.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import androidx.activity.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.module.userlevel.adapter.PointTaskAdapter
import com.syrino.ringtone.module.userlevel.viewmodel.PointViewModel

/**
 * Intent extra key for the starting point total; onCreate reads it back with a default of 0.
 */
private const val USER_POINTS = "user_points"

class PointTaskActivity : AppCompatActivity(R.layout.activity_point_task) {

    private var currentPoints = 0
    private val pointViewModel by viewModels<PointViewModel>()
    private lateinit var adapter: PointTaskAdapter

    companion object {
        /**
         * Private base intent; outside callers go through the public overload, which always adds
         * the point extra.
         */
        private fun newIntent(context: Context) = Intent(context, PointTaskActivity::class.java)
        fun newIntent(context: Context, points: Int): Intent {
            return newIntent(context).apply {
                putExtra(USER_POINTS, points)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        intent?.let {
            currentPoints = it.getIntExtra(USER_POINTS, 0)
        }
        // Zero doubles as "not supplied": a missing extra and a real total of 0 both trigger the
        // fetch. For example, newIntent(ctx, 0) loads from the server, while newIntent(ctx, 120)
        // shows 120 at once.
        if (currentPoints == 0) {
            pointViewModel.getUserLevelDetail(this).observe(this) {
                when (it.status) {
                    Status.SUCCESS -> {
                        it.data?.let { response ->
                            currentPoints = response.points
                            findViewById<TextView>(R.id.points).text = currentPoints.toString()
                        }
                    }
                    else -> {}
                }
            }
        }

        findViewById<TextView>(R.id.toolbarTitle).text =
            "我的积分"
        // Shows the current value straight away; a fetched total replaces this text later, in the
        // observer above.
        findViewById<TextView>(R.id.points).text = currentPoints.toString()
        findViewById<TextView>(R.id.toolbarTitle).setTextColor(
            ContextCompat.getColor(
                this,
                R.color.colorWhite
            )
        )
        findViewById<AppCompatImageButton>(R.id.leftToolbarButton).setImageResource(R.drawable.ic_back_24px_dark)
        findViewById<AppCompatImageButton>(R.id.leftToolbarButton).setOnClickListener {
            finish()
        }

        // The adapter is lateinit and assigned further down, so it must be set before this
        // observer first receives data.
        pointViewModel.getDailyMission(this).observe(this) {
            when (it.status) {
                Status.SUCCESS -> {
                    it.data?.let { response ->
                        adapter.submitList(response)
                    }
                }
                else -> {}
            }
        }
        findViewById<RecyclerView>(R.id.pointTaskRecyclerView).layoutManager =
            LinearLayoutManager(this)
        adapter = PointTaskAdapter()
        findViewById<RecyclerView>(R.id.pointTaskRecyclerView).adapter = adapter
    }
}
