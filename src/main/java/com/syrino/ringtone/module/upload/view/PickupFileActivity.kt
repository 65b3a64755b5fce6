/*
 * Lets the user pick media files to upload, either through a tabbed pager in local mode or, in
 * nearby mode, from a list of scanned audio files shown beside a radar toggle. The PickSource
 * extra set by createIntent decides which views onCreate sets up and whether onResume starts the
 * shared RadarManager. Checking items in the list feeds the count and the checked items into
 * PickupViewModel. Its selectionResult drives the selected label, and the pickup button checks its
 * selectedItems against a limit of ten before starting UploadActivity.
 */
package com.syrino.ringtone.module.upload.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.syrino.ringtone.R
import com.syrino.ringtone.RingtoneApplication
import com.syrino.ringtone.module.nearby.radar.RadarCallback
import com.syrino.ringtone.module.nearby.radar.RadarCallbackAdapter
import com.syrino.ringtone.module.nearby.radar.RadarManager
import com.syrino.ringtone.module.upload.UploadActivity
import com.syrino.ringtone.module.upload.viewmodel.PickupViewModel
import com.syrino.ringtone.utils.ClickGuard
import com.syrino.ringtone.utils.PreferenceUtils
import com.syrino.ringtone.utils.Toaster

class PickupFileActivity : AppCompatActivity(R.layout.activity_pickup_file) {

    companion object IntentBuilder {
        /**
         * Use this to launch the screen: onCreate reads the same key back and casts it to
         * PickSource without a null check, so an intent that lacks the extra fails on launch.
         */
        fun createIntent(context: Context, pickSource: PickSource): Intent {
            val intent = Intent(context, PickupFileActivity::class.java)
            intent.putExtra("pick_up_pick_source", pickSource)
            return intent
        }
    }

    private lateinit var pickSource : PickSource

    private val viewModel : PickupViewModel by viewModels()
    /**
     * Assigned only in the NEARBY branch of onCreate; onItemChecked reads it, so that callback
     * must fire only from the list adapter created there.
     */
    private lateinit var adapter: BaseMediaAdapter<*>

    /**
     * Sets the checked flag of the tapped item and rebinds just that row with the check payload.
     * It then recounts all checked items and reports them to the view model as an audio selection;
     * checking a third item, for example, reports a count of three.
     */
    private val onItemChecked : (Int, Boolean) -> Unit = {
        position, checked ->  adapter.items[position].checked = checked
        adapter.notifyItemChanged(position, "check")
        val selectionCount = adapter.checkedItems().size
        viewModel.updateSelection(selectionCount, MediaType.AUDIO, adapter.checkedItems())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_back)

        pickSource = intent.getSerializableExtra("pick_up_pick_source") as PickSource
        when (pickSource) {
            PickSource.LOCAL -> {
                supportActionBar?.setTitle(R.string.upload_file_local)
                val pagerAdapter = PickupPagerAdapter(this)
                val pager = findViewById<ViewPager2>(R.id.viewPager)
                pager.adapter = pagerAdapter
                // Tab titles come from the pick_file_source array through TabTitleProvider; attach
                // links the tab strip to the pager so swipes and tab taps stay in step.
                val p2tab = TabLayoutMediator(
                    findViewById(R.id.tabLayout),
                    pager,
                    TabTitleProvider(resources.getStringArray(R.array.pick_file_source))
                )
                p2tab.attach()
            }
            PickSource.NEARBY -> {
                supportActionBar?.setTitle(R.string.upload_file_nearby)
                // Nearby mode shows a single list, so the tabs are hidden and the radar preference
                // row is shown instead.
                findViewById<TabLayout>(R.id.tabLayout).visibility = View.GONE

                findViewById<ConstraintLayout>(R.id.radarPref).visibility = View.VISIBLE
                // The switch starts from the stored pepper_radar value, which is false when never
                // set; onResume reads it again each time.
                val radarOn = PreferenceUtils.getBoolean("pepper_radar", false, this)
                findViewById<SwitchCompat>(R.id.radarSwitch).isChecked = radarOn

                findViewById<SwitchCompat>(R.id.radarSwitch).setOnCheckedChangeListener(RadarSwitchListener(this))

                // Sets the label to zero before any scan result arrives.
                viewModel.updateSelection(0, MediaType.AUDIO, arrayListOf())

                adapter = MediaListAdapter(arrayListOf(), onItemChecked)
                findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
                findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

                // The scan result is observed with this activity as lifecycle owner, so
                // ResultObserver receives it only while the screen is active.
                viewModel.scanAudioFiles(applicationContext).observe(this, ResultObserver(this))
                // end of the radar mode
            }
            else -> {
            }
        }

        // The result is destructured into count and media type; audio and video each use their own
        // format string, and any other type leaves the label unchanged.
        viewModel.selectionResult.observe(this) {(count: Int, type: MediaType) ->
            when(type) {
                MediaType.AUDIO -> {
                    findViewById<TextView>(R.id.textSelected).text = getString(R.string.format_select_audio, count)
                }

                MediaType.VIDEO -> {
                    findViewById<TextView>(R.id.textSelected).text = getString(R.string.format_select_video, count)
                }

                else -> {
                }
            }
        }

        findViewById<Button>(R.id.pickup).setOnClickListener {
            // The click is dropped whenever ClickGuard.clickTimeout returns true.
            if (ClickGuard.clickTimeout(this)) return@setOnClickListener
            when {
                viewModel.selectedItems.isEmpty() -> {
                    Toaster.show(this, R.string.error_pick_empty)
                }

                // Ten is the upload limit: ten selected items go through, while eleven show the
                // warning.
                viewModel.selectedItems.size > 10 -> {
                    Toaster.show(this , getString(R.string.warning_upload_limit, 10), Toast.LENGTH_SHORT)
                }

                else -> startActivity(UploadActivity.createIntent(this, viewModel.selectedItems))
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        //start radar mode
        if (pickSource == PickSource.NEARBY) {
            if (PreferenceUtils.getBoolean("pepper_radar", false, this)) {
                val application = RingtoneApplication.instance()
                // lazily created shared manager, double-checked under the companion's lock
                val manager = RadarManager.instance ?: synchronized(RadarManager) {
                    RadarManager.instance ?: RadarManager.create(application).also { RadarManager.instance = it }
                }
                manager.start(this, RadarCallback, RadarCallbackAdapter(this, RadarCallback))
            }
        }
        //end of start
        val radarOn = PreferenceUtils.getBoolean("pepper_radar", false, this)
        findViewById<SwitchCompat>(R.id.radarSwitch).isChecked = radarOn
    }
}
