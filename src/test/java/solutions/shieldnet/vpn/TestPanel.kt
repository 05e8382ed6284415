package solutions.shieldnet.vpn

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/** A panel on loopback for the tests: answers set per path, requests recorded as "path body". */
class TestPanel : AutoCloseable {
    val requests = CopyOnWriteArrayList<String>()
    val replies = ConcurrentHashMap<String, Pair<Int, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/api/v1")
            requests += "$path ${exchange.requestBody.readBytes().decodeToString()}"
            val (code, body) = replies[path] ?: (404 to """{"message":"NOT_FOUND"}""")
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url get() = "http://127.0.0.1:${server.address.port}/api/v1"

    fun paths() = requests.map { it.substringBefore(' ') }

    override fun close() = server.stop(0)
}

/** Runs the main looper until the condition holds, while API threads answer. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        Thread.sleep(20)
    }
}

/** The view that shows this text or hint, as a person finds it on screen. */
@Suppress("UNCHECKED_CAST")
fun <T : View> View.withText(text: String): T {
    if (this is TextView && (this.text.toString() == text || hint?.toString() == text)) return this as T
    if (this is ViewGroup) {
        for (i in 0 until childCount) {
            runCatching { return getChildAt(i).withText<T>(text) }
        }
    }
    throw NoSuchElementException(text)
}
