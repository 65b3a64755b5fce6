/*
 * Extra key under which FollowsActivity receives its starting FriendStatus.
 */
package com.syrino.ringtone.module.profile.view

internal const val FOLLOWS_ACTIVITY_EXTRA_TYPE = "follows_activity_extra_type"
