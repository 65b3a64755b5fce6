/*
 * Room access to the accounts table of PepperProfile rows, looked up by phone or accountId;
 * updateCurrentProfile runs the delete and insert calls in one transaction.
 */
package com.syrino.ringtone.database.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.syrino.ringtone.database.entities.PepperProfile

@Dao
interface ProfileDao {
    /**
     * REPLACE overwrites any row with the same profileId key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertProfile(profile : Array<PepperProfile>)

    @Delete
    suspend fun deleteProfile(profile : Array<PepperProfile>)

    /**
     * Returns null when no row matches.
     */
    @Query("SELECT * FROM accounts WHERE phone=:phone")
    suspend fun getProfileByPhone(phone : String) : PepperProfile?

    @Query("SELECT * FROM accounts WHERE accountId=:accountId")
    suspend fun getProfileByAccountId(accountId : Long) : PepperProfile?

    @Query("DELETE FROM accounts WHERE accountId=:accountId")
    suspend fun deleteProfileByAccountId(accountId : Long)


    // Replaces the profile stored for prevId with the given profile
    @Transaction
    suspend fun updateCurrentProfile(prevId : Long, profile : PepperProfile) {
         // Deleting first drops the old row even when the new profile's accountId differs, and a
         // failure rolls back both steps.
         deleteProfileByAccountId(prevId)
         insertProfile(arrayOf(profile))
    }
}
