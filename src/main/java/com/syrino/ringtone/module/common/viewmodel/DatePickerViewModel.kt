/*
 * Contract for view models that receive a date chosen in a picker.
 */
package com.syrino.ringtone.module.common.viewmodel

import java.util.Calendar

interface DatePickerViewModel {
    fun setDate(date: Calendar)
}
