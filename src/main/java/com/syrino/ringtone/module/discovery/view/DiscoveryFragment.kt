/*
 * Shows the discovery screen: a toolbar with the date, search and player buttons, two blurred
 * shortcut panels, a banner carousel with its own dot indicators, and style tabs over a pager of
 * music lists. onViewCreated sets up the toolbar and banner callbacks first. LiveData observers
 * from the activity-scoped DiscoveryViewModel then fill the tab name lists and the banner lists.
 * The banner observer and the page listener share bannerInfo, bannerTitle and bannerPosition,
 * which openBannerByInfo reads to route a tap. Playback state from PlayCtrlViewModel starts or
 * pauses a looping Lottie animation.
 */
package com.syrino.ringtone.module.discovery.view

import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.ContentFrameLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.module.SplashWebActivity
import com.syrino.ringtone.module.common.viewmodel.PlayCtrlViewModel
import com.syrino.ringtone.module.discovery.CommonBannerInfo
import com.syrino.ringtone.module.discovery.EventBannerInfo
import com.syrino.ringtone.module.discovery.viewmodel.DiscoveryViewModel
import com.syrino.ringtone.module.filter.view.VariableFilterActivity
import com.syrino.ringtone.module.player.view.PlayerActivity
import com.syrino.ringtone.module.search.view.SearchActivity
import com.syrino.ringtone.utils.DateUtils
import com.syrino.ringtone.utils.FireBaseEvent
import com.syrino.ringtone.utils.FireBaseUtils
import com.syrino.ringtone.utils.InjectorUtils
import com.syrino.ringtone.utils.LanguageUtils
import com.syrino.ringtone.utils.PxUtils
import com.syrino.ringtone.widget.RoundBlurView
import com.stx.xhb.androidx.XBanner
import com.stx.xhb.androidx.entity.BaseBannerInfo

import eightbitlab.com.blurview.RenderScriptBlur

/**
 * The Fragment constructor argument inflates the layout itself, so every requireView lookup below
 * is valid from onViewCreated until the view is destroyed.
 */
class DiscoveryFragment : Fragment(R.layout.fragment_discovery) {

    /**
     * Tab titles in the display language, one per style in server order. getItemCount and the tab
     * text both read this list, so it must stay the same length as enTagList.
     */
    private var subtagList: MutableList<String> = mutableListOf()
    private var zhTagList: MutableList<String> = mutableListOf()
    /**
     * English name of each style, at the same index as subtagList. Page n builds MusicListFragment
     * with enTagList[n], whatever the display language.
     */
    private var enTagList: MutableList<String> = mutableListOf()
    /**
     * Parallel to bannerInfo, with common banners first and then event banners, so bannerTitle[i]
     * is the title of bannerInfo[i].
     */
    private var bannerTitle: MutableList<String> = mutableListOf()
    /**
     * Replaced as a whole when a banner list loads; openBannerByInfo indexes it with
     * bannerPosition.
     */
    private var bannerInfo: MutableList<BaseBannerInfo> = mutableListOf()

    /**
     * Scoped to the activity, so other fragments of the same activity get the same instance and
     * the same LiveData.
     */
    private val discoveryViewModel: DiscoveryViewModel by lazy {
        ViewModelProvider(requireActivity()).get(DiscoveryViewModel::class.java)
    }

    /**
     * Built on first access from the activity. Its nowPlayingMetadata gates the player button, and
     * its playItemEvent drives the play-state animation.
     */
    private val playCtrlViewModel: PlayCtrlViewModel by lazy {
        InjectorUtils.injectPlayCtrlViewModel(requireActivity())
    }

    /**
     * Banner当前页
     */
    private var bannerPosition = 0

    /**
     * Setup order matters here. initToolbar and initBanner register their listeners before the
     * observers deliver data, so the first banner list already renders through the loadImage
     * binder.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initToolbar()
        val activity = requireActivity()
        val windowDecorView = activity.window.decorView
        val rootView = windowDecorView.findViewById<ContentFrameLayout>(android.R.id.content)
        // This panel blurs what is drawn in the window content view behind it. The window
        // background is drawn first as the frame clear drawable, with radius 16 and the fixed
        // transformation matrix flag set; hottestList below repeats the same four settings.
        requireView().findViewById<RoundBlurView>(R.id.aiRecommend).setupWith(rootView)
            .setFrameClearDrawable(windowDecorView.background)
            .setBlurAlgorithm(RenderScriptBlur(requireContext()))
            .setBlurRadius(16f)
            .setHasFixedTransformationMatrix(true)

        requireView().findViewById<RoundBlurView>(R.id.hottestList).setupWith(rootView)
            .setFrameClearDrawable(windowDecorView.background)
            .setBlurAlgorithm(RenderScriptBlur(requireContext()))
            .setBlurRadius(16f)
            .setHasFixedTransformationMatrix(true)

        // Must run before the banner observer, so the page binder and listeners exist by the time
        // setBannerData is called.
        initBanner()

        // Each SUCCESS rebuilds the three name lists from scratch. Other statuses are ignored, so
        // a failed load leaves the tabs as they were.
        discoveryViewModel.getStyle(requireContext()).observe(viewLifecycleOwner, Observer {
            when (it.status) {
                Status.SUCCESS -> {
                    val data = it.data
                    data?.let { list ->
                        enTagList.clear()
                        zhTagList.clear()
                        subtagList.clear()
                        // Both lists get one entry per style in the same order, which keeps index
                        // n of enTagList aligned with tab n.
                        for (v in list) {
                            enTagList.add(v.enName)
                            zhTagList.add(v.cnName)
                        }
                        val systemLanguage = LanguageUtils.getSystemLanguage(requireContext())
                        // Only an exact "zh" result picks cnName; every other language uses
                        // enName. Example: a style with cnName a and enName A, on a zh device,
                        // gives tab text a and page argument A.
                        when (systemLanguage) {
                            "zh" -> {
                                for (v in list) {
                                    // These tabs do not last. TabLayoutMediator.attach in initTab
                                    // clears the tab row and recreates one tab per adapter item
                                    // with the custom title view.
                                    requireView().findViewById<TabLayout>(R.id.tabLayout).addTab(
                                        requireView().findViewById<TabLayout>(R.id.tabLayout)
                                            .newTab().setText(v.cnName)
                                    )
                                    subtagList.add(v.cnName)
                                }
                            }
                            else -> {
                                for (v in list) {
                                    requireView().findViewById<TabLayout>(R.id.tabLayout).addTab(
                                        requireView().findViewById<TabLayout>(R.id.tabLayout)
                                            .newTab().setText(v.enName)
                                    )
                                    subtagList.add(v.enName)
                                }
                            }
                        }
                    }

                    // Called even when data is null; in that case the lists keep their previous
                    // contents.
                    initTab()
                }
                else -> {
                }
            }
        })

        // Each SUCCESS rebuilds the indicators, titles and banner data together, so indicator n,
        // bannerTitle[n] and bannerInfo[n] all describe the same page. Other statuses leave the
        // current banners in place.
        discoveryViewModel.getBannerList(requireContext()).observe(viewLifecycleOwner, Observer {
            when (it.status) {
                Status.SUCCESS -> {
                    val data = it.data
                    data?.let { dataBinding ->
                        requireView().findViewById<LinearLayout>(R.id.indicatorContainer)
                            .removeAllViews()
                        //common
                        val bannerList = mutableListOf<BaseBannerInfo>()
                        bannerTitle.clear()
                        // Common banners are appended before event banners. This ordering is what
                        // openBannerByInfo's position-based routing relies on.
                        for (v in dataBinding.commonBanners) {
                            bannerList.add(CommonBannerInfo(v))
                            bannerTitle.add(v.title)
                            val indicator = AppCompatImageView(requireContext())
                            indicator.setImageResource(R.drawable.ic_indicator_banner_inactive)
                            // Padding is in pixels, 10 px on each side, so the dot spacing varies
                            // with screen density.
                            indicator.setPadding(10, 0, 10, 0)
                            requireView().findViewById<LinearLayout>(R.id.indicatorContainer)
                                .addView(indicator)
                        }
                        //event
                        for (v in dataBinding.eventBanners) {
                            bannerList.add(EventBannerInfo(v))
                            bannerTitle.add(v.title)
                            val indicator = AppCompatImageView(requireContext())
                            indicator.setImageResource(R.drawable.ic_indicator_banner_inactive)
                            indicator.setPadding(10, 0, 10, 0)
                            requireView().findViewById<LinearLayout>(R.id.indicatorContainer)
                                .addView(indicator)
                        }
                        // setBannerData renders each item through the loadImage callback set in
                        // initBanner.
                        requireView().findViewById<XBanner>(R.id.xbanner)
                            .setBannerData(R.layout.layout_banner_image, bannerList)
                        // bannerPosition is not reset here. It keeps the last selected index until
                        // XBanner reports a page again.
                        bannerInfo = bannerList
                    }
                }
                else -> {
                }
            }
        })

        // Loads the asset once and loops it forever. The observer below only starts or pauses it,
        // and pausing keeps the current frame.
        val playStateAnimationView = requireView().findViewById<LottieAnimationView>(R.id.playState)
        playStateAnimationView.setAnimation("playing.json")
        playStateAnimationView.repeatCount = LottieDrawable.INFINITE
        playCtrlViewModel.playItemEvent.observe(viewLifecycleOwner, Observer {
            if (it.peekContent()) {
                //播放中->播放动画
                requireView().findViewById<LottieAnimationView>(R.id.playState).playAnimation()
            } else {
                //暂停->暂停动画
                requireView().findViewById<LottieAnimationView>(R.id.playState).pauseAnimation()
            }
        })

        // Passes 2 as the second newIntent argument; the banner routes in openBannerByInfo pass 1
        // and 0, along with extra arguments.
        requireView().findViewById<RoundBlurView>(R.id.aiRecommend).setOnClickListener {
            startActivity(
                RecommendListActivity.newIntent(
                    requireContext(),
                    2
                )
            )
        }

        requireView().findViewById<RoundBlurView>(R.id.hottestList).setOnClickListener {
            startActivity(Intent(requireContext(), HottestListActivity::class.java))
        }

        // Uses the same routing as tapping the banner itself, acting on the page last reported by
        // onPageSelected.
        requireView().findViewById<AppCompatImageButton>(R.id.openBanner).setOnClickListener {
            openBannerByInfo()
        }
    }

    /**
     * Runs from onViewCreated, so requireView is already set. The date text is set once per view
     * creation.
     */
    private fun initToolbar() {
        requireView().findViewById<TextView>(R.id.currentDateTitle).also {
            it.text = DateUtils.getFormatDate()
        }
        requireView().findViewById<AppCompatImageButton>(R.id.search).setOnClickListener {
            startActivity(
                SearchActivity.newIntent(requireContext(),"")
            )
        }
        requireView().findViewById<AppCompatImageButton>(R.id.player).setOnClickListener {
            // Opens the player only when something other than a preview is loaded. No metadata, or
            // metadata titled exactly "Previewing", shows a hint toast instead.
            if (playCtrlViewModel.nowPlayingMetadata.value == null ||
                playCtrlViewModel.nowPlayingMetadata.value!!.title == "Previewing"
            ) {
                Toast.makeText(
                    requireContext(),
                    resources.getString(R.string.player_select_music_hint),
                    Toast.LENGTH_SHORT
                ).show()
                return@setOnClickListener
            }
            startActivity(Intent(requireContext(), PlayerActivity::class.java))
        }
        // AppBarLayout reports verticalOffset as 0 when fully expanded, and it goes negative as
        // the bar collapses.
        requireView().findViewById<AppBarLayout>(R.id.appBarLayout)
            .addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBar, verticalOffset ->
                val totalTabLayoutOffset = getTotalTabLayoutOffset()
                // At exactly the collapse point the scrim is cleared and the top area's alpha is
                // left as last set. At any other offset the top area fades instead.
                if (verticalOffset == totalTabLayoutOffset) {
                    requireView().findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout).also {
                        it.contentScrim = null
                    }
                } else if (verticalOffset != 0) {
                    requireView().findViewById<View>(R.id.discoverTop).also {
                        // Example: a total of -300 and an offset of -150 give alpha 1 - (-150 /
                        // -300) = 0.5. Offsets beyond the total give an alpha below 0.
                        it.alpha = 1 - (verticalOffset.toFloat()) / totalTabLayoutOffset
                    }
                } else if (verticalOffset == 0) {
                    // Same formula as above; at offset 0 it yields 1, fully visible, for any
                    // nonzero total.
                    requireView().findViewById<View>(R.id.discoverTop).also {
                        it.alpha = 1 - (verticalOffset.toFloat()) / totalTabLayoutOffset
                    }
                }
            })
    }

    /**
     * Called from the style observer after the name lists are filled. Each call sets a new
     * adapter, attaches a new mediator and adds another selection listener.
     */
    private fun initTab() {
        requireView().findViewById<ViewPager2>(R.id.viewPager).also {
            // The adapter is bound to this fragment's child FragmentManager and view lifecycle.
            // Pages are created from enTagList by position.
            it.adapter = object : FragmentStateAdapter(childFragmentManager, viewLifecycleOwner.lifecycle) {
                // The count comes from subtagList while pages read enTagList. Both are filled from
                // the same style list, so they match in length.
                override fun getItemCount(): Int = subtagList.size
                override fun createFragment(position: Int): Fragment =
                    MusicListFragment(enTagList[position])
            }
        }
        // attach clears the tab row and creates one tab per adapter item, inflating
        // layout_tab_title to show subtagList[position]. The selection listener below relies on
        // that tabTitle view.
        TabLayoutMediator(
            requireView().findViewById(R.id.tabLayout),
            requireView().findViewById(R.id.viewPager)
        ) { tab, position ->
            val tabView: View =
                LayoutInflater.from(requireContext()).inflate(R.layout.layout_tab_title, null, false)
            tabView.findViewById<TextView>(R.id.tabTitle).also {
                it.text = subtagList[position]
            }
            tab.customView = tabView
        }.attach()

        // Selected and reselected tabs get the selected style and a bold face, and unselected tabs
        // go back to the default. Below API 23, setTextAppearance(int) is unavailable, so a size
        // of 18 and a color resource are set instead; the size is the same in both states.
        requireView().findViewById<TabLayout>(R.id.tabLayout).addOnTabSelectedListener(
            object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    if (tab != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            tab.customView?.findViewById<TextView>(R.id.tabTitle)?.let {
                                it.setTextAppearance(R.style.TabLayoutSelectedText)
                                it.typeface = Typeface.DEFAULT_BOLD
                            }
                        } else {
                            tab.customView?.findViewById<TextView>(R.id.tabTitle)?.let {
                                it.setTextSize(18f)
                                it.setTextColor(
                                    ContextCompat.getColor(
                                        requireContext(),
                                        R.color.colorTabTextSelectedColor
                                    )
                                )
                            }
                        }
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    if (tab != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            tab.customView?.findViewById<TextView>(R.id.tabTitle)?.let {
                                it.setTextAppearance(R.style.TabLayoutDefaultText)
                                it.typeface = Typeface.DEFAULT
                            }
                        } else {
                            tab.customView?.findViewById<TextView>(R.id.tabTitle)?.let {
                                it.setTextSize(18f)
                                it.setTextColor(
                                    ContextCompat.getColor(
                                        requireContext(),
                                        R.color.colorTabTextColor
                                    )
                                )
                            }
                        }
                    }
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                    if (tab != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            tab.customView?.findViewById<TextView>(R.id.tabTitle)?.let {
                                it.setTextAppearance(R.style.TabLayoutSelectedText)
                                it.typeface = Typeface.DEFAULT_BOLD
                            }
                        } else {
                            tab.customView?.findViewById<TextView>(R.id.tabTitle)?.let {
                                it.setTextSize(18f)
                                it.setTextColor(
                                    ContextCompat.getColor(
                                        requireContext(),
                                        R.color.colorTabTextSelectedColor
                                    )
                                )
                            }
                        }
                    }
                }
            })
        // Runs after the listener is registered, so selecting the third tab fires onTabUnselected
        // for tab 0 and the selected styling for tab 2, and the mediator moves the pager to page
        // 2. With fewer than three styles, getTabAt returns null and nothing changes.
        requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(2)?.select()
    }

    /**
     * Returns the app bar offset at which the tab row's top reaches 24 dp below the toolbar:
     * toolbar height + 24 dp - tabLayout.top. Example: a 168 px toolbar, 72 px for 24 dp at 3x
     * density, and tabs at 540 px give -300, matching AppBarLayout's negative offsets.
     */
    private fun getTotalTabLayoutOffset(): Int {
        val statusBarHeight: Int =
            resources.getDimensionPixelSize(
                resources.getIdentifier(
                    "status_bar_height",
                    "dimen",
                    "android"
                )
            )
        return requireView().findViewById<MaterialToolbar>(R.id.toolbar).height +
                PxUtils.dip2px(requireContext(), 24f) -
                requireView().findViewById<TabLayout>(R.id.tabLayout).top
    }

    /**
     * Sets how each banner page is bound and what taps and page changes do; the data itself
     * arrives later from the banner observer.
     */
    private fun initBanner() {
        requireView().findViewById<XBanner>(R.id.xbanner)
            .loadImage { _, model, view, position ->
                val findViewById = view.findViewById<SimpleDraweeView>(R.id.bannerImage)
                val subTitle = view.findViewById<TextView>(R.id.bannerSubTitle)
                val title = view.findViewById<TextView>(R.id.bannerTitle)
                // Common and event banners fill the same three views. Any other model type leaves
                // the page views unchanged.
                if (model is CommonBannerInfo) {
                    val info = model as CommonBannerInfo
                    subTitle.text = info.subTitle
                    title.text = info.title
                    findViewById.setImageURI(info.xBannerUrl)
                } else if (model is EventBannerInfo) {
                    val info = model as EventBannerInfo
                    subTitle.text = info.subTitle
                    title.text = info.title
                    findViewById.setImageURI(info.xBannerUrl)
                }
            }
        // The click ignores its position argument and routes by bannerPosition, which
        // onPageSelected keeps equal to the shown page.
        requireView().findViewById<XBanner>(R.id.xbanner).setOnItemClickListener { banner, model, view, position ->
            openBannerByInfo()
        }
        requireView().findViewById<XBanner>(R.id.xbanner).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                // openBannerByInfo uses this to pick the tapped or shown banner. It stays 0 until
                // another page is selected.
                bannerPosition = position
                // getChildAt returns null for a position with no indicator, and then every dot is
                // set inactive. Example: with 3 banners, position 1 makes the middle dot active
                // and the outer two inactive.
                val imageView = requireView().findViewById<LinearLayout>(R.id.indicatorContainer).getChildAt(position)
                for (v in requireView().findViewById<LinearLayout>(R.id.indicatorContainer).children) {
                    if (v == imageView) {
                        v as AppCompatImageView
                        v.setImageResource(R.drawable.ic_indicator_banner_active)
                    } else {
                        v as AppCompatImageView
                        v.setImageResource(R.drawable.ic_indicator_banner_inactive)
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })

    }

    /**
     * Needs at least two banners; with zero or one, it only shows a short toast. Example: with two
     * common banners and then one event banner, position 2 gives selector -1 and reaches the event
     * branch. A common banner at position 2 also reaches else, but it is not an EventBannerInfo,
     * so nothing happens.
     */
    private fun openBannerByInfo() {
        if (bannerInfo.size >= 2) {
            // bannerPosition comes from the last page selection, and bannerTitle is indexed the
            // same way as bannerInfo.
            val info = bannerInfo[bannerPosition]
            // Common banners at positions 0 and 1 are editor choice, then the filter screen. An
            // event banner goes to the else branch wherever it stands.
            when (if (info is CommonBannerInfo) bannerPosition else -1) {
                0 -> {
                    val editorInfo = info as CommonBannerInfo
                    // The analytics event is logged before the screen starts, carrying the
                    // banner's title and subtitle.
                    FireBaseUtils.get().log(
                        FireBaseEvent.BANNER_EDITOR_CHOICE, bundleOf(
                            "TITLE" to editorInfo.title,
                            "SUB_TITLE" to editorInfo.subTitle
                        )
                    )
                    // Passes 1 and the banner title read from bannerTitle at the same index.
                    startActivity(
                        RecommendListActivity.newIntent(
                            requireContext(),
                            1,
                            bannerTitle[bannerPosition]
                        )
                    )
                }
                1 -> {
                    val moyinInfo = info as CommonBannerInfo
                    FireBaseUtils.get().log(
                        FireBaseEvent.BANNER_MOYIN_FACTORY, bundleOf(
                            "TITLE" to moyinInfo.title,
                            "SUB_TITLE" to moyinInfo.subTitle
                        )
                    )
                    startActivity(Intent(requireContext(), VariableFilterActivity::class.java))
                }
                else -> {
                    // Event banners: contentType 1 opens content as a web
                    // page, and 2 opens it as a recommend list with the banner description. Any
                    // other type opens nothing.
                    if (info is EventBannerInfo) {
                        // Both the navigation and the analytics below require non-null content;
                        // with null content, nothing happens.
                        if (info.content != null) {
                            when (info.contentType) {
                                1 -> {
                                    startActivity(
                                        Intent(requireContext(), SplashWebActivity::class.java)
                                            .putExtra("content", info.content)
                                    )
                                }
                                2 -> {
                                    // Passes 0, the banner title, the content and the banner
                                    // description.
                                    info.content?.let {
                                        startActivity(
                                            RecommendListActivity.newIntent(
                                                requireContext(),
                                                0,
                                                bannerTitle[bannerPosition],
                                                it,
                                                info.description
                                            )
                                        )
                                    }
                                }
                            }
                            // Runs after any navigation and whatever the contentType, but logs
                            // only for the exact subtitle and title pairs listed. Every other
                            // banner logs nothing.
                            when (info.subTitle) {
                                "活动介绍" -> {
                                    if (info.title == "Remix大丸家") {
                                        FireBaseUtils.get().log(
                                            FireBaseEvent.BANNER_EVENT_INTRODUCTION, bundleOf(
                                                "TITLE" to info.title,
                                                "SUB_TITLE" to info.subTitle
                                            )
                                        )
                                    }
                                }
                                "WAN MUSIC" -> {
                                    if (info.title == "创作者扶持") {
                                        FireBaseUtils.get().log(
                                            FireBaseEvent.BANNER_CREATOR, bundleOf(
                                                "TITLE" to info.title,
                                                "SUB_TITLE" to info.subTitle
                                            )
                                        )
                                    }
                                }
                                "歌曲投稿专区" -> {
                                    if (info.title == "Remix大丸家") {
                                        FireBaseUtils.get().log(
                                            FireBaseEvent.BANNER_EVENT_CONTRIBUTION, bundleOf(
                                                "TITLE" to info.title,
                                                "SUB_TITLE" to info.subTitle
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            Toast.makeText(requireContext(), "暂无Banner信息", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Marks one of three fixed indicator views active and the other two inactive; positions
     * outside 0 to 2 change nothing. It acts on firstIndicator, secondIndicator and
     * thirdIndicator, not on the dots built in indicatorContainer.
     */
    private fun updateIndicator(position: Int) {
        when (position) {
            0 -> {
                requireView().findViewById<AppCompatImageView>(R.id.firstIndicator)
                    .setImageResource(R.drawable.ic_indicator_banner_active)
                requireView().findViewById<AppCompatImageView>(R.id.secondIndicator)
                    .setImageResource(R.drawable.ic_indicator_banner_inactive)
                requireView().findViewById<AppCompatImageView>(R.id.thirdIndicator)
                    .setImageResource(R.drawable.ic_indicator_banner_inactive)
            }
            1 -> {
                requireView().findViewById<AppCompatImageView>(R.id.firstIndicator)
                    .setImageResource(R.drawable.ic_indicator_banner_inactive)
                requireView().findViewById<AppCompatImageView>(R.id.secondIndicator)
                    .setImageResource(R.drawable.ic_indicator_banner_active)
                requireView().findViewById<AppCompatImageView>(R.id.thirdIndicator)
                    .setImageResource(R.drawable.ic_indicator_banner_inactive)
            }
            2 -> {
                requireView().findViewById<AppCompatImageView>(R.id.firstIndicator)
                    .setImageResource(R.drawable.ic_indicator_banner_inactive)
                requireView().findViewById<AppCompatImageView>(R.id.secondIndicator)
                    .setImageResource(R.drawable.ic_indicator_banner_inactive)
                requireView().findViewById<AppCompatImageView>(R.id.thirdIndicator)
                    .setImageResource(R.drawable.ic_indicator_banner_active)
            }
        }
    }

}
