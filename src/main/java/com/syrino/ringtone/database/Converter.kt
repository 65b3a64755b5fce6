package com.syrino.ringtone.database

import android.net.Uri
import androidx.room.TypeConverter
import com.syrino.ringtone.module.upload.view.PickFileType

class Converter {

    companion object {
        @TypeConverter
        @JvmStatic
        fun fromUri(value: Uri?): String? {
            return value?.toString()
        }

        @TypeConverter
        @JvmStatic
        fun toUri(value: String?): Uri? {
            return value?.let { Uri.parse(it) }
        }

        @TypeConverter
        @JvmStatic
        fun fromPickFileType(value: PickFileType) : Int {
            return value.type
        }

        @TypeConverter
        @JvmStatic
        fun toPickFileType(value: Int) : PickFileType {
            // This throws if the stored int maps to no PickFileType.
            return PickFileType.fromInt(value)!!
        }

        @TypeConverter
        @JvmStatic
        fun fromTags(value: List<String>): String {
            return value.joinToString(",") { it }
        }

        @TypeConverter
        @JvmStatic
        fun toTags(value: String): List<String> {
            // A tag containing a comma comes back as two tags. An empty stored string yields [""].
            return value.split(",").toMutableList()
        }
    }
}
