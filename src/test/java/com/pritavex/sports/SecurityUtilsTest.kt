/*
 * Checks that MainActivity runs the proxy check again on resume and finishes once http.proxyHost
 * is set.
 */
package com.pritavex.sports

import com.pritavex.sports.ui.MainActivity
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecurityUtilsTest {

    @After
    fun clearProxy() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("sports.m3u.urls")
    }

    @Test
    fun resumingBehindAnHttpProxyClosesTheApp() {
        // A panel on port 1 fails, so the list opens empty without any network wait.
        System.setProperty("sports.m3u.urls", "http://127.0.0.1:1/get.php") // panels down: the list loads empty
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("code", "ABC")
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // The first resume in setup, with no proxy set, leaves the screen open.
        assertFalse(controller.get().isFinishing)

        System.setProperty("http.proxyHost", "127.0.0.1")
        // Only the repeated resume sees the new property, which shows that the check runs on every
        // resume.
        controller.pause().resume()
        assertTrue(controller.get().isFinishing)
    }
}
