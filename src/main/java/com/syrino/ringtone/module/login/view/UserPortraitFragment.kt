/*
 * One fragment class drives three setup pages, chosen by the ColdBootPage stored in its arguments:
 * music preferences, portrait choice and profile details. Values go into a UserPortraitViewModel
 * scoped to the activity, so every page writes to the same model. The two list pages share one
 * RecyclerView, filled from tag lists the view model loads. A click toggles the tag in the view
 * model's selection list and flips the adapter's check flag. The detail page hides the list and
 * wires nickname and motto limits, a birthday picker, gender icons and the current profile, while
 * onActivityResult uploads a picked avatar.
 */
package com.syrino.ringtone.module.login.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.UnderlineSpan
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.syrino.ringtone.R
import com.syrino.ringtone.api.Status
import com.syrino.ringtone.module.common.DatePickerBottomSheetFragment
import com.syrino.ringtone.module.login.viewmodel.Gender
import com.syrino.ringtone.module.login.viewmodel.UserPortraitViewModel
import java.util.Calendar

private const val PORTRAIT_ARG_PAGE = "portrait_arg_page"

/**
 * Passing the layout id lets Fragment inflate fragment_user_portrait itself, so only onViewCreated
 * is overridden.
 */
class UserPortraitFragment : Fragment(R.layout.fragment_user_portrait){
    companion object {
        private const val ARG_PAGE = "portrait_arg_page"

        /**
         * The page goes into the arguments Bundle as a Serializable, so the framework restores it
         * when it recreates the fragment.
         */
        @JvmStatic
        fun newInstance(page:ColdBootPage) =
            UserPortraitFragment().apply {
                val bundle = Bundle()
                bundle.putSerializable(ARG_PAGE, page)
                arguments = bundle
            }
    }
    /**
     * activityViewModels returns the instance owned by the host activity, shared by all pages in
     * the pager.
     */
    private val userPortraitViewModel: UserPortraitViewModel by activityViewModels()
    /**
     * Set in onCreate only when arguments exist; a fragment made without newInstance would throw
     * on reading it in onViewCreated.
     */
    private lateinit var page: ColdBootPage
    private lateinit var musicPreferenceAdapter: MusicPreferenceAdapter
    private lateinit var userPortraitAdapter: UserPortraitAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            page = it.getSerializable(ARG_PAGE) as ColdBootPage
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        when(page){
            ColdBootPage.MUSIC_PREFERENCE -> {
                setUpMusicPreference()
            }
            ColdBootPage.USER_PORTRAIT -> {
                setUpUserPortrait()
            }
            ColdBootPage.USER_DETAIL -> {
                setUpUserDetail()
            }
        }
    }

    private fun setUpMusicPreference() {
        requireView().findViewById<AppCompatTextView>(R.id.fragment_title).text =
            getString(R.string.login_welcome_music_preference_title)
        requireView().findViewById<AppCompatTextView>(R.id.fragment_content).text =
            getString(R.string.login_welcome_music_preference_content)
        // The count label is formatted with the current count and 3.
        userPortraitViewModel.preferenceListCount.observe(viewLifecycleOwner, { count ->
            requireView().findViewById<AppCompatTextView>(R.id.selection_count).text =
                getString(
                    R.string.login_welcome_select_num_format, count,
                    3
                )
        })
        // Starts empty; setIconOfPreference fills it once the tags load.
        musicPreferenceAdapter = MusicPreferenceAdapter(ArrayList(), preferenceItemOnClickListener)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            GridLayoutManager(context, 3)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter =
            musicPreferenceAdapter
        // Must follow the adapter assignment, because the observer it registers calls setTargets
        // on musicPreferenceAdapter.
        setIconOfPreference()
        requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        requireView().findViewById<CardView>(R.id.detail_layout).visibility = View.GONE
    }

    /**
     * Built as a property before the adapter exists, which is fine because it only runs on click.
     * If uploadPreferenceList has no value yet, newList is null, nothing is toggled and null is
     * posted back, while the adapter's check flag still flips.
     */
    private val preferenceItemOnClickListener = { tag: String, position: Int ->
        val newList = userPortraitViewModel.uploadPreferenceList.value?.toMutableList()
        // Toggle the tag in the selection
        if (newList != null && newList.contains(tag)) {
            // remove drops the first equal tag, so a second click on a selected tag deselects it.
            newList.remove(tag)
        } else {
            newList?.add(tag)
            userPortraitViewModel.preferenceListCount
        }
        userPortraitViewModel.uploadPreferenceList.postValue(newList)
        musicPreferenceAdapter.checkItem(position)
    }

    private fun setIconOfPreference() {
        // Only SUCCESS updates the list; loading and error states leave it unchanged. The targets
        // are the values of the returned data, in its iteration order.
        userPortraitViewModel.getPreferenceTags()
            .observe(viewLifecycleOwner, { resource ->
                when (resource.status) {
                    Status.SUCCESS -> {
                        resource.data?.run {
                            musicPreferenceAdapter.setTargets(values.toList())
                        }
                    }
                    else -> {}
                }
            })
    }
    private fun setUpUserPortrait(){
        requireView().findViewById<AppCompatTextView>(R.id.fragment_title).text =
            getString(R.string.login_welcome_user_portrait_title)
        requireView().findViewById<AppCompatTextView>(R.id.fragment_content).text =
            getString(R.string.login_welcome_user_portrait_content)
        // Same label as the preference page, formatted with the count and 1.
        userPortraitViewModel.portraitListCount.observe(viewLifecycleOwner, { count ->
            requireView().findViewById<AppCompatTextView>(R.id.selection_count).text =
                getString(
                    R.string.login_welcome_select_num_format, count,
                    1
                )
        })
        // Starts empty; setIconOfPortrait fills it once the tags load.
        userPortraitAdapter = UserPortraitAdapter(ArrayList(), portraitItemOnClickListener)

        // Wrapping rows that stretch their items, combined with the adapter's flexGrow of 1, let
        // the cards fill each row.
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            FlexboxLayoutManager(requireContext()).apply {
                flexWrap = FlexWrap.WRAP
                flexDirection = FlexDirection.ROW
                alignItems = AlignItems.STRETCH
            }
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter =
            userPortraitAdapter
        // Must follow the adapter assignment for the same reason as setIconOfPreference.
        setIconOfPortrait()
        requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
        requireView().findViewById<CardView>(R.id.detail_layout).visibility = View.GONE
    }

    /**
     * Same toggle as the preference listener, applied to uploadPortraitList and
     * userPortraitAdapter.
     */
    private val portraitItemOnClickListener = { tag: String, position: Int ->
        val newList = userPortraitViewModel.uploadPortraitList.value?.toMutableList()
        // Toggle the tag in the selection
        if (newList != null && newList.contains(tag)) {
            newList.remove(tag)
        } else {
            newList?.add(tag)
        }
        userPortraitViewModel.uploadPortraitList.postValue(newList)
        userPortraitAdapter.checkItem(position)
    }

    private fun setIconOfPortrait() {
        userPortraitViewModel.getPortraitTags()
            .observe(viewLifecycleOwner, { resource ->
                when (resource.status) {
                    Status.SUCCESS -> {
                        resource.data?.run {
                            // The returned data is passed as the target list directly, without
                            // conversion.
                            userPortraitAdapter.setTargets(this)
                        }
                    }
                    else -> {}
                }
            })
    }

    /**
     * The detail page reuses the shared layout: it hides the text block and the list and shows
     * detail_layout instead.
     */
    private fun setUpUserDetail() {
        requireView().findViewById<AppCompatTextView>(R.id.fragment_title).text =
            getString(R.string.login_welcome_user_detail_title)
        requireView().findViewById<ConstraintLayout>(R.id.content_layout).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        requireView().findViewById<CardView>(R.id.detail_layout).visibility = View.VISIBLE

        // The placeholder date is built from the same format and arguments that the birthday click
        // handler compares against to detect that no date has been chosen.
        val birthday = SpannableString(
            getString(
                R.string.login_welcome_user_detail_default_birthday_format,
                "0000",
                "01",
                "01"
            )
        )
        // The underline covers the whole label.
        birthday.setSpan(UnderlineSpan(), 0, birthday.length, 0)
        requireView().findViewById<AppCompatTextView>(R.id.birthday_date).text = birthday

        requireView().findViewById<AppCompatEditText>(R.id.nickname).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                // Each setText here fires this watcher again. Text over 64 characters is cut to
                // 64, and whenever the field shows more than 2 lines, one trailing character is
                // dropped per call.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Limit the nickname to 64 characters and 2 lines
                    s?.let {
                        if(it.length > 64){
                            requireView().findViewById<AppCompatEditText>(R.id.nickname).setText(it.subSequence(0,64))
                        }
                        if(requireView().findViewById<AppCompatEditText>(R.id.nickname).lineCount > 2){
                            requireView().findViewById<AppCompatEditText>(R.id.nickname).setText(it.subSequence(0,it.length-1))
                        }
                    }
                }
                override fun afterTextChanged(s: Editable?) {
                    // Runs after every change, truncations included, so the view model holds the
                    // text as finally shown.
                    userPortraitViewModel.nickname = s.toString()
                }
            })
        // While focused, the hint color is made transparent; after focus is lost, it is set back
        // to white.
        requireView().findViewById<AppCompatEditText>(R.id.nickname)
            .setOnFocusChangeListener { _, hasFocus ->
                if(hasFocus){
                    requireView().findViewById<AppCompatEditText>(R.id.nickname).setHintTextColor(ContextCompat.getColor(requireContext(), R.color.colorTransparent))
                }else{
                    requireView().findViewById<AppCompatEditText>(R.id.nickname).setHintTextColor(ContextCompat.getColor(requireContext(), R.color.colorTextWhite))
                }
            }
        requireView().findViewById<AppCompatEditText>(R.id.motto_content).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Limit the motto to 120 characters and 5 lines
                    s?.let {
                        if(it.length > 120){
                            requireView().findViewById<AppCompatEditText>(R.id.motto_content).setText(it.subSequence(0,120))
                        }
                        if(requireView().findViewById<AppCompatEditText>(R.id.motto_content).lineCount > 5){
                            requireView().findViewById<AppCompatEditText>(R.id.motto_content).setText(it.subSequence(0,it.length-1))
                        }
                    }
                }
                override fun afterTextChanged(s: Editable?) {
                    userPortraitViewModel.motto = s.toString()
                }
            })
        // The motto hides its hint by clearing the text instead of recoloring it, and restores the
        // string when focus leaves.
        requireView().findViewById<AppCompatEditText>(R.id.motto_content).setOnFocusChangeListener { _, hasFocus ->
            if(hasFocus){
                requireView().findViewById<AppCompatEditText>(R.id.motto_content).setHint("")
            }else{
                requireView().findViewById<AppCompatEditText>(R.id.motto_content).setHint(getString(
                    R.string.login_welcome_user_detail_motto_content
                ))
            }
        }
        // Defaults to the current date when the label still shows the placeholder.
        requireView().findViewById<AppCompatTextView>(R.id.birthday_date).setOnClickListener {
            val calendar = Calendar.getInstance()
            // Start the picker from the displayed birthday unless it is still the placeholder
            if(requireView().findViewById<AppCompatTextView>(R.id.birthday_date).text.toString() != getString(
                    R.string.login_welcome_user_detail_default_birthday_format,
                    "0000",
                    "01",
                    "01")){
                // Reads the label as year-month-day split on '-'; the month is reduced by one
                // because Calendar months start at 0, so "1999-03-07" becomes set(1999, 2, 7).
                calendar.set(requireView().findViewById<AppCompatTextView>(R.id.birthday_date).text.split("-")[0].toInt(),
                        requireView().findViewById<AppCompatTextView>(R.id.birthday_date).text.split("-")[1].toInt()-1,
                        requireView().findViewById<AppCompatTextView>(R.id.birthday_date).text.split("-")[2].toInt())
            }
            // If the fragment is detached from its activity, the click returns without showing the
            // picker; otherwise the picker gets the view model and the starting calendar.
            DatePickerBottomSheetFragment.newInstance(userPortraitViewModel, calendar).show(activity?.supportFragmentManager ?: return@setOnClickListener, "date_picker_bottom_sheet")
        }
        // Calendar months start at 0, so one is added for display: a MONTH of 2 shows as 3.
        userPortraitViewModel.birthDay.observe(viewLifecycleOwner, { date ->
            val birthday = SpannableString(
                getString(
                    R.string.login_welcome_user_detail_birthday_format,
                    date[Calendar.YEAR],
                    date[Calendar.MONTH]+1,
                    date[Calendar.DAY_OF_MONTH]
                )
            )
            birthday.setSpan(UnderlineSpan(), 0, birthday.length, 0)
            requireView().findViewById<AppCompatTextView>(R.id.birthday_date).text = birthday
        })
        // The chosen gender is drawn at full opacity and the other at half; with neither chosen,
        // both are at half.
        userPortraitViewModel.gender.observe(viewLifecycleOwner, { gender ->
            requireView().findViewById<AppCompatImageView>(R.id.icon_male).alpha = if(gender == Gender.MALE) 1.0f else 0.5f
            requireView().findViewById<AppCompatImageView>(R.id.icon_female).alpha = if(gender == Gender.FEMALE) 1.0f else 0.5f
        })
        requireView().findViewById<AppCompatImageView>(R.id.icon_male)
            .setOnClickListener {
                // Only posts the value; the gender observer above does the redraw.
                userPortraitViewModel.gender.postValue(Gender.MALE)
            }
        requireView().findViewById<AppCompatImageView>(R.id.icon_female)
            .setOnClickListener {
                userPortraitViewModel.gender.postValue(Gender.FEMALE)
            }
        // The current profile is observed through a ProfileObserver that holds this fragment.
        userPortraitViewModel.getCurrentProfile(requireContext()).observe(viewLifecycleOwner,ProfileObserver(this))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a result for request code 54321 that is RESULT_OK and carries an Intent is handled;
        // any other result is ignored.
        if (requestCode == 54321 && resultCode == Activity.RESULT_OK && data != null){
            data.data?.let {
                // The upload is observed with the fragment as lifecycle owner. Only SUCCESS
                // updates the views, and both the avatar and the background take the returned URI.
                userPortraitViewModel.changeAvatar(requireContext(), it).observe(this,{ status ->
                    when(status.status){
                        Status.SUCCESS -> {
                            // The cast throws if the data is not a String; after it, the next line
                            // uses the smart-cast value.
                            requireView().findViewById<SimpleDraweeView>(R.id.avatar).setImageURI(status.data as String)
                            requireView().findViewById<SimpleDraweeView>(R.id.background).setImageURI(status.data)
                        }
                        else -> {}
                    }

                })
            }
        }
    }
}
