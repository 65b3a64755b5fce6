/*
 * Declares an argument key constant that is visible only within this file.
 */
package com.syrino.ringtone.module.profile.view

private const val FOLLOW_ARG_TYPE = "follow_arg_type"
