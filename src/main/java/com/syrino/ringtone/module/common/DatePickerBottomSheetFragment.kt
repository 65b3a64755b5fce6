package com.syrino.ringtone.module.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.syrino.ringtone.R
import com.syrino.ringtone.module.common.viewmodel.DatePickerViewModel
import java.util.Calendar

private const val ARG_CALENDAR = "calendar"

/**
 * Picks a date starting from the given one and hands it to the view model on confirm.
 */
class DatePickerBottomSheetFragment : BottomSheetDialogFragment() {

    // Not kept across recreation; the sheet then closes itself.
    private var datePickerViewModel: DatePickerViewModel? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_date_picker_bottom_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewModel = datePickerViewModel ?: return dismiss()
        val calendar = requireArguments().getSerializable(ARG_CALENDAR) as Calendar
        val datePicker = view.findViewById<DatePicker>(R.id.datePicker)
        datePicker.maxDate = System.currentTimeMillis()
        datePicker.updateDate(calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH])
        view.findViewById<AppCompatButton>(R.id.confirmDate).setOnClickListener {
            viewModel.setDate(Calendar.getInstance().apply {
                clear()
                set(datePicker.year, datePicker.month, datePicker.dayOfMonth)
            })
            dismiss()
        }
    }

    override fun getTheme(): Int = R.style.CustomBottomSheetDialog

    companion object {
        @JvmStatic
        fun newInstance(viewModel: DatePickerViewModel, calendar: Calendar) = DatePickerBottomSheetFragment().apply {
            datePickerViewModel = viewModel
            arguments = Bundle().apply { putSerializable(ARG_CALENDAR, calendar) }
        }
    }
}
