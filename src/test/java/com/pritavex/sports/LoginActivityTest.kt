/*
 * Drives the login screen and the event list under Robolectric against a LocalServer that plays
 * the access-code API. The base URL comes from the sports.api.url system property, and each test
 * points it at its own server. The tests then check what the screen shows, what was sent and what
 * was saved. Because the API answer arrives on another thread, the checks after a click poll the
 * main looper with waitFor until the button is enabled again.
 */
package com.pritavex.sports

import android.content.Context
import android.view.View
import android.widget.TextView
import com.pritavex.sports.api.ApiClient
import com.pritavex.sports.ui.LoginActivity
import com.pritavex.sports.ui.MainActivity
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * Error 2 carries a reason, yet the screen shows the app's own invalid-code string, while
     * error 7 below shows its reason text; so the reason is used only for codes the app does not
     * map.
     */
    private val refusal = """{"ok":false,"error":2,"reason":"Código inválido"}"""

    /**
     * The property outlives the test, so it is cleared here; otherwise a later test would call a
     * server that has already been stopped. The trailing let turns the String that clearProperty
     * returns into Unit, because JUnit needs a void method.
     */
    @After
    fun clearSetting() = System.clearProperty("sports.api.url").let { }

    /**
     * Runs the full create, start and resume sequence before typing, so the click reaches a
     * laid-out screen; the helper returns right after the click, before any answer has arrived.
     */
    private fun login(code: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.etCode).text = code
        activity.findViewById<View>(R.id.btnLogin).performClick()
        return activity
    }

    private fun LoginActivity.shownError() = findViewById<TextView>(R.id.tvError).text.toString()

    @Test
    fun emptyCodeShowsItsError() {
        // A code of only spaces counts as empty, so no request is sent and the error shows at
        // once.
        val activity = login("   ")
        assertEquals(activity.getString(R.string.login_error_empty), activity.shownError())
    }

    @Test
    fun serverRefusalIsShownAfterTheWaitAndNothingIsSaved() {
        // The server thread blocks on this latch, which keeps the request pending so the test can
        // see the waiting state (spinner shown, button disabled) before releasing it.
        val answer = CountDownLatch(1)
        LocalServer { _, _ -> answer.await(); 200 to refusal }.use { server ->
            System.setProperty("sports.api.url", server.url + "api/")
            // The padded code arrives as code=CODE-1 in the request below, which shows the app
            // trims the code before posting it.
            val activity = login(" CODE-1 ")
            val spinner = activity.findViewById<View>(R.id.progressBar)
            val button = activity.findViewById<View>(R.id.btnLogin)
            assertEquals(View.VISIBLE, spinner.visibility)
            assertFalse(button.isEnabled)

            answer.countDown()
            waitFor { button.isEnabled }
            assertEquals(activity.getString(R.string.login_error_invalid), activity.shownError())
            assertEquals(View.GONE, spinner.visibility)
            // The form body is POSTed to the API URL with sports_login.php appended, and a
            // device_id field follows the code.
            assertTrue(server.requests.single().startsWith("POST /api/sports_login.php code=CODE-1&device_id="))
            // A refused code leaves access_code unset in the sports_app preferences, so the next
            // launch still shows the login.
            assertNull(activity.getSharedPreferences("sports_app", Context.MODE_PRIVATE).getString("access_code", null))
        }
    }

    @Test
    fun eachRefusalCodeMapsToItsMessage() {
        // The server thread reads this variable on every request, so each loop pass sets it before
        // its own login.
        var answer = ""
        LocalServer { _, _ -> 200 to answer }.use { server ->
            System.setProperty("sports.api.url", server.url)
            val app = RuntimeEnvironment.getApplication()
            // Error codes 3, 4 and 5 map to fixed strings. An unmapped code such as 7 shows the
            // server's reason, and falls back to "Error desconocido" when there is no reason.
            listOf(
                """{"ok":false,"error":3}""" to app.getString(R.string.login_error_expired),
                """{"ok":false,"error":4}""" to app.getString(R.string.login_error_used),
                """{"ok":false,"error":5}""" to app.getString(R.string.login_error_blocked),
                """{"ok":false,"error":7,"reason":"Servidor en mantenimiento"}""" to "Servidor en mantenimiento",
                """{"ok":false,"error":7}""" to "Error desconocido"
            ).forEach { (json, message) ->
                answer = json
                val activity = login("CODE")
                waitFor { activity.findViewById<View>(R.id.btnLogin).isEnabled }
                // The JSON is passed as the assertion message, so a failure names the case that
                // broke.
                assertEquals(json, message, activity.shownError())
            }
        }
    }

    @Test
    fun unreachableServerShowsTheNetworkError() {
        // Nothing listens on port 1, so the connection is refused and the app shows its network
        // error instead of a server message.
        System.setProperty("sports.api.url", "http://127.0.0.1:1/")
        val activity = login("CODE")
        waitFor { activity.findViewById<View>(R.id.btnLogin).isEnabled }
        assertEquals(activity.getString(R.string.login_error_network), activity.shownError())
    }

    @Test
    fun savedCodeGoesStraightToTheList() {
        // commit writes synchronously, so the saved code is there before the activity is created
        // below.
        RuntimeEnvironment.getApplication().getSharedPreferences("sports_app", Context.MODE_PRIVATE)
            .edit().putString("access_code", "SAVED").commit()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The started intent carries the saved code as the "code" extra, and the login activity
        // finishes itself so that back does not return to it.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertEquals("SAVED", next.getStringExtra("code"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun listWithoutCodeGoesBackToLogin() {
        // On Android an activity that finishes in onCreate gets no later lifecycle step, so only create runs.
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().get()
        // With no "code" extra, the list sends the user back to login instead of loading anything.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun eventsRequestCarriesTheCodeAndACategoryAboveZero() {
        LocalServer { _, _ -> 200 to refusal }.use { server ->
            System.setProperty("sports.api.url", server.url)
            // ApiClient is called directly on the test thread and returns the parsed response. The
            // code is form-encoded (space as +, & as %26). A category of 0 leaves category_id out,
            // as the second request below shows.
            val response = ApiClient.getEvents("A B&C", 3)
            ApiClient.getEvents("A B&C", 0)
            assertEquals(listOf("GET /sports_events.php?code=A+B%26C&category_id=3", "GET /sports_events.php?code=A+B%26C"), server.requests)
            assertFalse(response.ok)
            assertEquals(2, response.error)
            assertEquals("Código inválido", response.reason)
        }
    }
}
