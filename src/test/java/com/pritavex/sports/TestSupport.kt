package com.pritavex.sports

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/** A test's own HTTP server on loopback: [answer] gives (status, body) for a request's URI and body. */
class LocalServer(answer: (uri: String, body: String) -> Pair<Int, String>) : AutoCloseable {
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            requests.add("${ex.requestMethod} ${ex.requestURI} $body".trim())
            val (code, text) = answer(ex.requestURI.toString(), body)
            val bytes = text.toByteArray()
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/"
    override fun close() = server.stop(0)
}

/** Runs the main looper, letting [step] of the fake clock pass each round, until [done] holds. */
fun waitFor(step: Duration = Duration.ZERO, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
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
    return adapter.createViewHolder(rv, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }
}
