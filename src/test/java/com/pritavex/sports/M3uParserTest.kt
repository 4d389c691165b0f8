/*
 * Checks M3uParser.fetchAllEvents against playlists served by a LocalServer, whose URL reaches the
 * parser through the sports.m3u.urls property. The tests cover which #EXTINF entries become events
 * and how the name, logo, group and stream are read. They also check how a leading hour sets the
 * status and ordering against a time pinned by pinLocalTime, and how the group or name picks the
 * sport. The default time zone and the property are restored after each test.
 */
package com.pritavex.sports

import com.pritavex.sports.m3u.M3uParser
import com.pritavex.sports.model.Event
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class M3uParserTest {

    /**
     * pinLocalTime replaces the JVM default time zone, so the original is kept here and put back
     * in tearDown.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun tearDown() {
        TimeZone.setDefault(zone)
        System.clearProperty("sports.m3u.urls")
    }

    /**
     * trimIndent strips the raw string's margin so each line starts with # or the URL. The panel
     * is closed when use returns, after fetchAllEvents has already read it.
     */
    private fun parse(playlist: String, show: (Event) -> String): List<String> =
        LocalServer { _, _ -> 200 to playlist.trimIndent() }.use { panel ->
            System.setProperty("sports.m3u.urls", panel.url + "get.php")
            M3uParser.fetchAllEvents().map(show)
        }

    @Test
    fun extinfGivesNameLogoGroupAndTheStreamWithinThreeLines() {
        val events = parse("""
            #EXTM3U
            #EXTINF:-1 tvg-id="7" TVG-LOGO="http://logos/a.png" group-title="NBA",Lakers vs Celtics
            http://streams/a.ts
            #EXTINF:-1,Canal Tenis

            #EXTVLCOPT:http-user-agent=x
            http://streams/b.ts
            #EXTINF:-1 group-title="NFL",Sin stream
            #A
            #B
            #C
            http://streams/c.ts
            #EXTINF:-1 group-title="NFL",
            http://streams/d.ts
        """) { "${it.title}|${it.logoUrl}|${it.categoryName}|${it.streamUrl}" }
        // The logo attribute is read even in upper case, and a missing one gives null. With no
        // group, the sport comes from the name ("Canal Tenis" gives Tenis), and blank and
        // #EXTVLCOPT lines before the URL are skipped. "Sin stream" is dropped because its URL is
        // the fourth line after it, and the last entry is dropped because its name is empty.
        assertEquals(listOf(
            "Lakers vs Celtics|http://logos/a.png|Basketball|http://streams/a.ts",
            "Canal Tenis|null|Tenis|http://streams/b.ts"
        ), events)
    }

    @Test
    fun leadingHourGivesTheStatusAndListIsSortedLiveScheduledFinished() {
        // Pins the clock to 12:30 local time, which fixes every status below.
        pinLocalTime() // 12:30 now
        val events = parse("""
            #EXTINF:-1,5h Madrugada
            http://s/1
            #EXTINF:-1,5:00pm Tarde
            http://s/2
            #EXTINF:-1,10:00 Hace dos horas y media
            http://s/3
            #EXTINF:-1,09:00 Hace tres horas y media
            http://s/4
            #EXTINF:-1,17:00 Noche
            http://s/5
            #EXTINF:-1,Sin hora
            http://s/6
            #EXTINF:-1,5:00 PM
            http://s/7
        """) { "${it.eventHour} ${it.title}: ${it.status}" }
        // At 12:30, 10:00 (2.5 h ago) is still live but 09:00 (3.5 h ago) is finished, and 5h
        // reads as 05:00, so it is finished too. 5:00pm and "5:00 PM" read as 17:00, which is
        // scheduled, and an entry without an hour counts as live. Each status group keeps playlist
        // order. A name that is nothing but an hour keeps that hour as its title.
        assertEquals(listOf(
            "10:00 Hace dos horas y media: live", "null Sin hora: live",
            "5:00pm Tarde: scheduled", "17:00 Noche: scheduled", "5:00 PM 5:00 PM: scheduled",
            "5h Madrugada: finished", "09:00 Hace tres horas y media: finished"
        ), events)
    }

    @Test
    fun sportIsDetectedFromGroupAndName() {
        // Each group is matched by a keyword inside it (Premier League gives Fútbol, Wimbledon
        // gives Tenis, UFC gives Boxeo/MMA). Golf keeps the generic trophy icon, and an unknown
        // group falls back to Deportes.
        val groups = listOf("Premier League", "NBA", "MLB", "NFL", "Wimbledon", "UFC", "Formula 1", "NHL Hockey", "PGA Golf", "Varios")
        // Every entry has the same title "Evento", so only the group decides the sport, and the
        // output keeps the input order.
        val events = parse(groups.joinToString("\n") { "#EXTINF:-1 group-title=\"$it\",Evento\nhttp://s/$it" }) { "${it.categoryName}/${it.categoryIcon}" }
        assertEquals(listOf(
            "Fútbol/soccer", "Basketball/basketball", "Béisbol/baseball", "Fútbol Americano/football", "Tenis/tennis",
            "Boxeo/MMA/boxing", "Automovilismo/racing", "Hockey/hockey", "Golf/trophy", "Deportes/trophy"
        ), events)
    }
}
