/*
 * Declares a singleton object with no members or state.
 */
package com.syrino.ringtone.utils

object TagUtils
