/*
 * Tests the event list screen by loading real playlists from LocalServer panels through openList,
 * at a pinned 12:30 local time. The tests read the rows that the adapter binds, using shownItems
 * and holderAt. They cover the grouping and order of sections, skipped panels, the category chips,
 * search, pull-to-refresh and the status recount on resume, and the saved expiry.
 * DataManager.allEvents is shared across screens and tests, so it is emptied before each test.
 */
package com.pritavex.sports

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.pritavex.sports.model.DataManager
import com.pritavex.sports.ui.MainActivity
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val zone = TimeZone.getDefault()
    /**
     * This is a var because the server's lambda reads it on every request; reassigning it, as the
     * refresh test does, changes what the next load gets. At 12:30, 08:00 is finished, 5:00pm is
     * scheduled and ESPN, having no hour, is live. The group "Canales" maps to no sport, so ESPN
     * lands in Deportes.
     */
    private var playlistA = """
        #EXTM3U
        #EXTINF:-1 tvg-id="1" tvg-logo="http://127.0.0.1:1/sevilla.png" group-title="LaLiga",08:00 Sevilla vs Betis
        http://127.0.0.1:1/live/1.m3u8
        #EXTINF:-1 tvg-id="2" group-title="NBA",5:00pm Lakers vs Celtics
        http://127.0.0.1:1/live/2.m3u8
        #EXTINF:-1 tvg-id="3" group-title="Canales",ESPN
        http://127.0.0.1:1/live/3.m3u8
    """.trimIndent()
    /**
     * JUnit builds a new instance for each test, so each test starts its own two servers; tearDown
     * closes them.
     */
    private val panelA = LocalServer { _, _ -> 200 to playlistA }
    private val panelB = LocalServer { _, _ -> 200 to "#EXTM3U\n#EXTINF:-1 group-title=\"Tenis\",11:30 Final Wimbledon\nhttp://127.0.0.1:1/live/4.m3u8\n" }
    /**
     * Sections come in the status order of their events (live, scheduled, finished). A row without
     * an hour shows the category followed by two spaces and no bullet.
     */
    private val fullList = listOf(
        "🏆 Deportes", "ESPN | Deportes  | EN VIVO",
        "🎾 Tenis", "Final Wimbledon | Tenis • 11:30 | EN VIVO",
        "🏀 Basketball", "Lakers vs Celtics | Basketball • 5:00pm | PROGRAMADO",
        "⚽ Fútbol", "Sevilla vs Betis | Fútbol • 08:00 | FINALIZADO"
    )

    @Before
    fun setUp() {
        // allEvents lives outside any activity, so a list left by an earlier test is cleared
        // before the screen opens; the failing-panels test does the same between its two opens.
        DataManager.allEvents = emptyList()
        pinLocalTime()
    }

    @After
    fun tearDown() {
        TimeZone.setDefault(zone)
        System.clearProperty("sports.m3u.urls")
        panelA.close(); panelB.close()
    }

    private fun MainActivity.items() = shownItems(findViewById<RecyclerView>(R.id.rvEvents))
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.emptyShown() = findViewById<View>(R.id.llEmpty).visibility == View.VISIBLE

    @Test
    fun listGroupsEventsLiveFirstWithBadgesAndLogos() {
        // Events from both panels are merged into one list.
        val activity = openList(panelA.url, panelB.url).get()
        assertEquals(fullList, activity.items())
        // The count covers events only, not section headers: 3 from panel A plus 1 from panel B.
        assertEquals("4 eventos", activity.text(R.id.tvTotalChannels))
        val rv = activity.findViewById<RecyclerView>(R.id.rvEvents)
        // Row 1 is ESPN, which has no tvg-logo, so its image keeps the placeholder background.
        val noLogo = holderAt(rv, 1).itemView.findViewById<View>(R.id.ivLogo)
        assertEquals(R.drawable.logo_placeholder, shadowOf(noLogo.background).createdFromResId)
        assertNotNull(holderAt(rv, 7).itemView.findViewById<android.widget.ImageView>(R.id.ivLogo).drawable)
    }

    @Test
    fun failingPanelsAreSkippedAndNoEventsShowsTheEmptyView() {
        // Answers every request with 401 and an empty body.
        val refusing = LocalServer { _, _ -> 401 to "" }
        refusing.use {
            // A panel that refuses and one that cannot be reached are both skipped, and the event
            // from the working panel still shows.
            val partial = openList(refusing.url, "http://127.0.0.1:1/", panelB.url).get()
            assertEquals(listOf("🎾 Tenis", "Final Wimbledon | Tenis • 11:30 | EN VIVO"), partial.items())
            DataManager.allEvents = emptyList()
            // When every panel fails, the list is empty: the empty view shows and the count reads
            // 0.
            val none = openList(refusing.url).get()
            assertEquals(true, none.emptyShown())
            assertEquals("0 eventos", none.text(R.id.tvTotalChannels))
        }
    }

    @Test
    fun chipFiltersByCategoryAndIsTheOnlyOneSelected() {
        val activity = openList(panelA.url, panelB.url).get()
        val chips = activity.findViewById<LinearLayout>(R.id.llCategories)
        val chip = { i: Int -> chips.getChildAt(i) as TextView }
        assertEquals(listOf("📋 Todos", "🏆 Deportes", "🎾 Tenis", "🏀 Basketball", "⚽ Fútbol"), (0 until chips.childCount).map { chip(it).text.toString() })
        chip(2).performClick()
        assertEquals(listOf("🎾 Tenis", "Final Wimbledon | Tenis • 11:30 | EN VIVO"), activity.items())
        // Selecting a chip clears the selection of the others.
        assertEquals(listOf(false, false, true, false, false), (0 until chips.childCount).map { chip(it).isSelected })
        chip(0).performClick()
        assertEquals(fullList, activity.items())
    }

    @Test
    fun searchFiltersByTitleCategoryOrHourAndClosesOnBack() {
        val controller = openList(panelA.url, panelB.url)
        val activity = controller.get()
        val bar = activity.findViewById<View>(R.id.llSearchBar)
        val field = activity.findViewById<EditText>(R.id.etSearch)
        activity.findViewById<View>(R.id.ivSearch).performClick()
        assertEquals(View.VISIBLE, bar.visibility)

        // Matching ignores case, and the results replace the sections under a single header that
        // counts the matches.
        field.setText("LAKERS")
        assertEquals(listOf("🔍 1 resultado(s) para \"LAKERS\"", "Lakers vs Celtics | Basketball • 5:00pm | PROGRAMADO"), activity.items())
        // The search also matches the category name and the event hour, as the next two checks
        // show.
        field.setText("tenis")
        assertEquals("Final Wimbledon | Tenis • 11:30 | EN VIVO", activity.items()[1])
        field.setText("08:00")
        assertEquals("Sevilla vs Betis | Fútbol • 08:00 | FINALIZADO", activity.items()[1])
        // No match shows the same empty view as an empty list.
        field.setText("curling")
        assertEquals(true, activity.emptyShown())

        activity.findViewById<View>(R.id.ivClearSearch).performClick()
        assertEquals("", field.text.toString())
        assertEquals(fullList, activity.items())
        // With the search bar open, back closes it instead of leaving the screen.
        activity.onBackPressed()
        assertEquals(View.GONE, bar.visibility)
        assertEquals(false, activity.isFinishing)
        activity.findViewById<View>(R.id.ivSearch).performClick()
        // The search icon toggles the bar, so a second tap hides it again.
        activity.findViewById<View>(R.id.ivSearch).performClick()
        assertEquals(View.GONE, bar.visibility)
    }

    @Test
    fun pullToRefreshReloadsAndResumeRecalculatesStatuses() {
        val controller = openList(panelA.url, panelB.url)
        val activity = controller.get()
        // The next request to panel A now returns a single event.
        playlistA = "#EXTM3U\n#EXTINF:-1 group-title=\"NBA\",5:00pm Lakers vs Celtics\nhttp://127.0.0.1:1/live/2.m3u8\n"
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // The test calls the listener the activity registered on the SwipeRefreshLayout, so the
        // refresh runs as a pull would, without a drag gesture.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // After the refresh there are 2 events: the one left in panel A plus the one from panel B.
        waitFor { activity.text(R.id.tvTotalChannels) == "2 eventos" }
        // Panel A was asked twice, once on open and once on refresh.
        assertEquals(2, panelA.requests.size)
        // Index 3 is the Lakers row, after the Tenis header, the Wimbledon row and the Basketball
        // header.
        assertEquals("Lakers vs Celtics | Basketball • 5:00pm | PROGRAMADO", activity.items()[3])

        // Local time is now 18:30, so 5:00pm started 1.5 h ago and is live, and 11:30 started 7 h
        // ago and is finished; resume recounts the statuses and reorders the sections.
        pinLocalTime(shiftHours = 6)
        controller.pause().resume()
        waitFor { activity.items().first() == "🏀 Basketball" }
        assertEquals(listOf(
            "🏀 Basketball", "Lakers vs Celtics | Basketball • 5:00pm | EN VIVO",
            "🎾 Tenis", "Final Wimbledon | Tenis • 11:30 | FINALIZADO"
        ), activity.items())
    }

    @Test
    fun savedExpiryShowsTheDaysLeft() {
        // The label shows the stored days_left of 30, not a count worked out from the date.
        RuntimeEnvironment.getApplication().getSharedPreferences("sports_app", Context.MODE_PRIVATE).edit()
            .putString("expires_at", "2027-01-15").putInt("days_left", 30).commit()
        val activity = openList(panelB.url).get()
        assertEquals(activity.getString(R.string.days_left_label, 30), activity.text(R.id.tvExpires))
    }
}
