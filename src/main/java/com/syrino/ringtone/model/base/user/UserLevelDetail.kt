/*
 * Level record with current points, nextLevelPoints and a rightList of
 * UserPrivilege.PrivilegeDetail entries.
 */
package com.syrino.ringtone.model.base.user

import java.io.Serializable

data class UserLevelDetail(
    val level: Int,
    val levelName: String,
    val points: Int,
    val nextLevelPoints: Int,
    val rightList: List<UserPrivilege.PrivilegeDetail>
) : Serializable
