package com.syrino.ringtone.database

import com.syrino.ringtone.database.entities.PepperProfile
import com.syrino.ringtone.model.account.PepperAccount
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val db = AppDatabase.getInstance(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        db.close()
        AppDatabase.destroyDatabase()
    }

    private fun profile(signature: String) = PepperProfile(
        7L, 42L, signature, 1L, 2L, 3L, 4L,
        PepperAccount(42L, "13800000000", "a.png", "Ann", "ann@example.com", 5L, 6L,
            "2000-03-05", "F", "p.png", "bg.png"),
        "INTJ", "L1", "P1"
    )

    @Test
    fun profileIsStoredFoundReplacedAndDeleted() = runBlocking<Unit> {
        val dao = db.profileDao()
        dao.insertProfile(arrayOf(profile("hello")))
        assertEquals(profile("hello"), dao.getProfileByPhone("13800000000"))
        assertEquals(profile("hello"), dao.getProfileByAccountId(42L))

        dao.updateCurrentProfile(42L, profile("changed"))
        assertEquals(profile("changed"), dao.getProfileByAccountId(42L))

        dao.deleteProfileByAccountId(42L)
        assertNull(dao.getProfileByAccountId(42L))
        assertNull(dao.getProfileByPhone("13800000000"))
    }
}
