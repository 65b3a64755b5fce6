/*
 * Room access to the extracted_audio table, writing batches of UploadMediaFile rows and reading
 * all of them back.
 */
package com.syrino.ringtone.database.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.syrino.ringtone.database.entities.UploadMediaFile

@Dao
interface ExtractedAudioDao {
    /**
     * Rows whose uri key already exists are overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertExtractedFile(file : Array<UploadMediaFile>)

    @Query("SELECT * FROM extracted_audio")
    suspend fun getAllExtractedFiles(): List<UploadMediaFile>
}
