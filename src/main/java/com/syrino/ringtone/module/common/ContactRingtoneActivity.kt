package com.syrino.ringtone.module.common

import android.app.LoaderManager
import android.content.ContentValues
import android.content.CursorLoader
import android.content.Loader
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.ContactsContract
import android.util.Log
import android.view.View
import android.widget.ListView
import android.widget.SimpleCursorAdapter

import com.syrino.ringtone.R
import com.syrino.ringtone.model.work.PepperWork
import com.syrino.ringtone.utils.IoUtils

import androidx.appcompat.app.AppCompatActivity

class ContactRingtoneActivity : AppCompatActivity(), LoaderManager.LoaderCallbacks<Cursor> {

    lateinit var mAdapter: SimpleCursorAdapter
    lateinit var work: PepperWork

    /**
     * Binds the STARRED column to the star image's visibility instead of text; returning false for
     * other columns leaves them to the adapter's default binding.
     */
    object StarredViewBinder : SimpleCursorAdapter.ViewBinder {

        override fun setViewValue(view: View, cursor: Cursor, columnIndex: Int): Boolean {
            val name = cursor.getColumnName(columnIndex)
            val starred = cursor.getString(columnIndex)
            if (name == ContactsContract.Contacts.STARRED) {
                // Starred contacts hold "1"; null or any other value hides the star. INVISIBLE
                // keeps the row layout the same either way.
                if (starred != null && starred == "1") {
                    view.visibility = View.VISIBLE
                } else {
                    view.visibility = View.INVISIBLE
                }
                return true
            }
            return false
        }
    }

    /**
     * A LoaderManager.LoaderCallbacks method, called when a new Loader needs to be created
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        val filter = args?.getString("filter")
        // A missing or empty filter gives a null selection, which returns every contact.
        val selection = if (filter?.isNotEmpty() == true)
            "(DISPLAY_NAME LIKE ?)"
        else
            null
        // Arguments exist only when the selection has its one '?', so the counts always match. The
        // % on both sides matches the filter anywhere in the name, e.g. "ann" matches "Joanne".
        val selectionArgs = if (selection != null) arrayOf("%$filter%") else null
        // Starred contacts come first, then the most often and most recently contacted, then names
        // alphabetically.
        return CursorLoader(
            this,                 // The parent activity context
            // The content URI of all contacts
            ContactsContract.Contacts.CONTENT_URI,
            // A projection of columns, which list each column of a single row
            // returned by the loader.
            arrayOf(
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.CUSTOM_RINGTONE,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.LAST_TIME_CONTACTED,
                ContactsContract.Contacts.STARRED,
                ContactsContract.Contacts.TIMES_CONTACTED
            ),
            selection,   // Filter by display name, if a filter is given
            selectionArgs,       // The filter text for the selection
            "STARRED DESC, TIMES_CONTACTED DESC, LAST_TIME_CONTACTED DESC, DISPLAY_NAME ASC"
        )
    }

    /**
     * A LoaderManager.LoaderCallbacks method, called when a previously created loader
     * has finished its load.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        Log.v("Ringtone", "${data.count} contacts")
        // swapCursor does not close the old cursor; the loader owns and closes the cursors it
        // delivers.
        mAdapter.swapCursor(data)
    }

    /**
     * A LoaderCallbacks method, called when the Loader is being reset.
     */
    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Drops the adapter's reference before the loader closes the cursor.
        mAdapter.swapCursor(null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_contact_ringtone)
        // The caller must put a PepperWork under this key. This cast runs outside the try, so a
        // missing extra ends onCreate with an exception.
        work = intent.getSerializableExtra("extra_pepper_work") as PepperWork
        try {
            // Starts with no cursor; onLoadFinished supplies one. Flag 0 leaves refreshing to the
            // loader.
            mAdapter = SimpleCursorAdapter(
                this,
                R.layout.star_list_item, null,
                arrayOf(ContactsContract.Contacts.STARRED, ContactsContract.Contacts.DISPLAY_NAME),
                intArrayOf(R.id.starrImageView, R.id.pepperNameTextView), 0
            )
            mAdapter.viewBinder = StarredViewBinder

            findViewById<ListView>(R.id.listView).adapter = mAdapter

            findViewById<ListView>(R.id.listView).setOnItemClickListener { l, v, position, id ->
                val cursor = mAdapter.getItem(position) as Cursor
                val contactId =
                    cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID))
                val name =
                    cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME))

                // Targets the single contact row whose _ID was read above.
                val selectedContact = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)
                val values = ContentValues()
                // The ringtone is the downloaded file, not the remote url.
                IoUtils.download(this, work.url, Environment.DIRECTORY_MUSIC, "${work.workName}.mp3") { uri, _ ->
                    values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, uri.toString())

                    contentResolver.update(selectedContact, values, null, null)

                    // Closes after the update whatever the number of rows changed.
                    finish()
                }
            }

            // Prepare the loader.  Either re-connect with an existing one,
            // or start a new one.
            loaderManager.initLoader(0, null, this)

        } catch (e: Exception) {
            // Setup failures are only logged, and the activity stays open.
            Log.e("Ringtone", e.toString())
        }
    }
}
