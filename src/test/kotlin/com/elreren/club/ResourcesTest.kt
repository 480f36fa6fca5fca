/*
 * Reads each committed resource id back through the app's resources and compares the entry name,
 * so an id in R.java that points at another entry fails here. The app name string is also checked
 * against Club.name.
 */
package com.elreren.club

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The committed R.java ids must name the resources that the resource table gives them. */
@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test fun committedIdsNameTheirResources() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        assertEquals("club_logo", res.getResourceEntryName(R.drawable.club_logo))
        assertEquals("ic_launcher", res.getResourceEntryName(R.mipmap.ic_launcher))
        assertEquals("network_security_config", res.getResourceEntryName(R.xml.network_security_config))
        assertEquals(Club.name, res.getString(R.string.app_name))
    }
}
