/*
 * Tests the player screen by opening the list from a LocalServer panel, tapping a row and building
 * PlayerActivity from the intent the list started. ExoPlayer is read back through the PlayerView,
 * so the tests check the media queue, the current index and the banner. The panel's streams point
 * at port 1, so every stream fails. Gestures, the drawer and the info fade run on Robolectric's
 * fake clock, which the tests step with waitFor or idleFor.
 */
package com.pritavex.sports

import android.content.Intent
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.pritavex.sports.model.DataManager
import com.pritavex.sports.ui.PlayerActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {

    // No hours: all live, so the list keeps this order. Nothing listens on port 1: every stream fails.
    private val panel = LocalServer { _, _ ->
        200 to listOf("NBA" to "Lakers vs Celtics", "Tenis" to "Final Wimbledon", "NBA" to "Knicks vs Bulls")
            .mapIndexed { i, (group, name) -> "#EXTINF:-1 group-title=\"$group\",$name\nhttp://127.0.0.1:1/live/$i.ts" }
            .joinToString("\n", "#EXTM3U\n")
    }

    @Before
    fun clearList() { DataManager.allEvents = emptyList() }

    @After
    fun tearDown() {
        panel.close()
        System.clearProperty("sports.m3u.urls")
    }

    /** Opens the list from the panel and taps the row at [row], as a user does; returns the player it starts. */
    private fun playFromList(row: Int): ActivityController<PlayerActivity> {
        val list = openList(panel.url).get()
        holderAt(list.findViewById<RecyclerView>(R.id.rvEvents), row).itemView.performClick()
        // Starting the player from the intent the list actually sent means it gets the same extras
        // a tap would give.
        return Robolectric.buildActivity(PlayerActivity::class.java, shadowOf(list).nextStartedActivity).setup()
    }

    private fun PlayerActivity.player() = findViewById<PlayerView>(R.id.playerView).player as ExoPlayer
    private fun PlayerActivity.banner() = findViewById<TextView>(R.id.tvChannelName).text.toString()

    @Test
    fun tappedRowPlaysInAQueueOfAllEventsWithBannerSpinnerAndErrorToast() {
        // list: header "🏀 Basketball", Lakers, Knicks, header "🎾 Tenis", Final Wimbledon
        val activity = playFromList(row = 4).get()
        val player = activity.player()
        // The queue holds every event in DataManager order, each media ID being the event id. That
        // order is the playlist order Lakers, Wimbledon, Knicks, so the tapped Wimbledon is index
        // 1 even though it is row 4 in the list.
        assertEquals(DataManager.allEvents.map { it.id.toString() }, (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId })
        assertEquals(1, player.currentMediaItemIndex)
        assertEquals("Final Wimbledon", activity.banner())

        val spinner = activity.findViewById<View>(R.id.progressPlayer)
        // The spinner shows while the stream is trying to load.
        waitFor { spinner.visibility == View.VISIBLE }
        // The fake clock moves 100 ms a round until the refused connection surfaces as an error
        // toast.
        waitFor(Duration.ofMillis(100)) { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error de reproducción: "))
        // A playback error hides the spinner but keeps the screen open.
        assertEquals(View.GONE, spinner.visibility)
        assertFalse(activity.isFinishing)

        val info = activity.findViewById<View>(R.id.llChannelInfo)
        // After 5 s of idle the channel info has faded to alpha 0, and a tap on the player brings
        // it back to 0.9 within 1 s.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(0f, info.alpha)
        activity.findViewById<View>(R.id.playerView).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(0.9f, info.alpha, 0.01f)
    }

    @Test
    fun leavingPausesComingBackResumesAndBackReleases() {
        // Row 1 is Lakers vs Celtics, queue index 0.
        val controller = playFromList(row = 1)
        val player = controller.get().player()
        // Pausing the activity stops playback, and resuming starts it again.
        controller.pause()
        assertFalse(player.playWhenReady)
        controller.resume()
        assertTrue(player.playWhenReady)
        // Back releases the player and finishes the screen.
        controller.get().onBackPressed()
        assertTrue(player.isReleased)
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun emptyUrlClosesTheScreen() {
        // An empty stream_url shows a toast and finishes the screen.
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java).putExtra("stream_url", "")
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        assertEquals("URL de stream no válida", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun withoutAListTheGivenUrlPlaysAlone() {
        // DataManager is empty here, so the queue holds only the given URL and the banner falls
        // back to "Canal".
        val intent = Intent(RuntimeEnvironment.getApplication(), PlayerActivity::class.java).putExtra("stream_url", "http://127.0.0.1:1/solo.ts")
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        assertEquals(1, activity.player().mediaItemCount)
        assertEquals("http://127.0.0.1:1/solo.ts", activity.player().currentMediaItem?.localConfiguration?.uri.toString())
        assertEquals("Canal", activity.banner())
    }

    @Test
    fun flingLeftOrUpGoesToTheNextEventRightOrDownToThePrevious() {
        val activity = playFromList(row = 4).get()
        // Sends down, move and up 20 ms apart from (300, 400), covering half the offset at the
        // move and all of it at the up, then drains the main looper.
        fun fling(dx: Float, dy: Float): String {
            val t = SystemClock.uptimeMillis()
            listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_UP to 1f).forEachIndexed { i, (action, part) ->
                activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, action, 300f + dx * part, 400f + dy * part, 0))
            }
            shadowOf(android.os.Looper.getMainLooper()).idle()
            return "${activity.player().currentMediaItemIndex} ${activity.banner()}"
        }
        // All checks start from index 1. The larger axis decides the direction: left or up goes to
        // the next event, right or down to the previous one.
        assertEquals("2 Knicks vs Bulls", fling(-200f, 40f))
        assertEquals("1 Final Wimbledon", fling(200f, 0f))
        assertEquals("0 Lakers vs Celtics", fling(30f, 200f))
        assertEquals("1 Final Wimbledon", fling(0f, -200f))
        // A 60-pixel swipe is too short to count, so the index stays at 1.
        assertEquals("1 Final Wimbledon", fling(-60f, 0f))
    }

    @Test
    fun drawerListsEventsByCategoryAndJumpsToTheTappedOne() {
        // Row 1 is Lakers, so the drawer opens over a playing stream.
        val activity = playFromList(row = 1).get()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        activity.findViewById<View>(R.id.ivMenu).performClick()
        // Robolectric draws no frames, so the drawer's slide is stepped as a frame's draw would.
        waitFor(Duration.ofMillis(50)) { drawer.computeScroll(); drawer.isDrawerOpen(Gravity.START) }
        val list = activity.findViewById<RecyclerView>(R.id.rvPlayerChannels)
        // The drawer groups events by category like the list does; no event has an hour, so the
        // hour part is empty.
        assertEquals(listOf(
            "🏀 Basketball", "Lakers vs Celtics | Basketball  | EN VIVO", "Knicks vs Bulls | Basketball  | EN VIVO",
            "🎾 Tenis", "Final Wimbledon | Tenis  | EN VIVO"
        ), shownItems(list))
        // Tapping Knicks jumps the player to queue index 2 and closes the drawer.
        holderAt(list, 2).itemView.performClick()
        waitFor(Duration.ofMillis(50)) { drawer.computeScroll(); !drawer.isDrawerOpen(Gravity.START) }
        assertEquals(2, activity.player().currentMediaItemIndex)
        assertEquals("Knicks vs Bulls", activity.banner())
    }
}
