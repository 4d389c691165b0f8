/*
 * Helpers shared by the tests. LocalServer plays any HTTP backend and records the requests it
 * receives. waitFor drives the main looper until a condition holds. shownItems and holderAt read a
 * RecyclerView's rows through its adapter, pinLocalTime fixes the local time of day, and openList
 * opens the event list on given panels.
 */
package com.pritavex.sports

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.pritavex.sports.ui.MainActivity
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A test's own HTTP server on loopback: [answer] gives (status, body) for a request's URI and body. */
class LocalServer(answer: (uri: String, body: String) -> Pair<Int, String>) : AutoCloseable {
    /**
     * The server thread adds to this list while the test thread reads it, so the list is a
     * copy-on-write list.
     */
    val requests = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, so several servers can run at once.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            // A request is logged as method, URI and body; trim removes the trailing space a GET
            // leaves, giving lines like "GET /sports_events.php?code=...".
            requests.add("${ex.requestMethod} ${ex.requestURI} $body".trim())
            // The answer runs on the server's thread and may block, as the login test's latch
            // does.
            val (code, text) = answer(ex.requestURI.toString(), body)
            val bytes = text.toByteArray()
            // A length of -1 tells HttpExchange there is no body, which is what an empty answer
            // needs.
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    /**
     * The URL ends in a slash, so callers append paths and queries directly.
     */
    val url = "http://127.0.0.1:${server.address.port}/"
    override fun close() = server.stop(0)
}

/** Runs the main looper, letting [step] of the fake clock pass each round, until [done] holds. */
fun waitFor(step: Duration = Duration.ZERO, done: () -> Boolean) {
    // The 20 s limit is in real time, because the fake clock only moves when idleFor is called.
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        // A zero step still runs every task already due; the 5 ms sleep gives background threads
        // time to post their results.
        shadowOf(Looper.getMainLooper()).idleFor(step)
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(5)
    }
}

/** What each item of a list shows: a header's text, or a row's "name | category • hour | badge". */
fun shownItems(rv: RecyclerView): List<String> = (0 until rv.adapter!!.itemCount).map { i ->
    val view = holderAt(rv, i).itemView
    fun text(id: Int) = view.findViewById<TextView>(id)?.text?.toString()
    text(R.id.tvSectionHeader) ?: "${text(R.id.tvChannelName)} | ${text(R.id.tvCategory)} | ${text(R.id.tvLiveBadge)}"
}

fun holderAt(rv: RecyclerView, position: Int): RecyclerView.ViewHolder {
    val adapter = rv.adapter!!
    // Creating and binding a new holder, instead of finding one on screen, works for any position,
    // and clicks on it run the listeners the adapter set at bind.
    return adapter.createViewHolder(rv, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }
}

/** Sets the default time zone so that it is now 12:30 (+ [shiftHours]) there: event hours then give fixed statuses. */
fun pinLocalTime(shiftHours: Int = 0) {
    val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    // The offset is in minutes, where 750 means 12:30. For example, at 10:05 UTC it is 750 − 600 −
    // 5 = 145, giving GMT+02:25; at 20:00 UTC it is −450, giving GMT-07:30. Only the time of day
    // is pinned, not the date.
    val offset = 750 + shiftHours * 60 - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE)
    TimeZone.setDefault(TimeZone.getTimeZone("GMT%s%02d:%02d".format(if (offset < 0) "-" else "+", Math.abs(offset) / 60, Math.abs(offset) % 60)))
}

/** Points the app at the given panels and opens the event list with a code, as after login, until it has loaded. */
fun openList(vararg panels: String): ActivityController<MainActivity> {
    // Each panel gets the get.php query appended, and the URLs are joined with commas into the
    // property.
    System.setProperty("sports.m3u.urls", panels.joinToString(",") { "${it}get.php?username=U&password=P&type=m3u_plus" })
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("code", "CODE")
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    // Returns once the main spinner is gone, which means the load has finished, whether it brought
    // events or not.
    waitFor { controller.get().findViewById<View>(R.id.progressMain).visibility == View.GONE }
    return controller
}
