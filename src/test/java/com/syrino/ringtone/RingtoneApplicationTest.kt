package com.syrino.ringtone

import com.facebook.drawee.backends.pipeline.Fresco
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RingtoneApplicationTest {
    @Test
    fun startsTheManifestApplicationWithItsLibraries() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is RingtoneApplication)
        assertSame(app, RingtoneApplication.INSTANCE)
        assertTrue(Fresco.hasBeenInitialized())
        assertNotNull(RingtoneApplication.wxApi)
    }
}
