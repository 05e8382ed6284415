/*
 * Shared test helpers: a loopback HTTP panel with answers set per path, and loops that pump the
 * main looper until a condition holds. There is also a view finder by text, and builders for
 * WireGuard profiles and connect replies. The last helpers play the Android host for the OpenVPN
 * engine service. nextStarted takes intents off Robolectric's single queue of started services, so
 * every helper that uses it sees each start once.
 */
package solutions.shieldnet.vpn

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lanlevio.openvpn.service.OpenVPNService
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A panel on loopback for the tests: answers set per path, requests recorded as "path body". */
class TestPanel : AutoCloseable {
    val requests = CopyOnWriteArrayList<String>()
    /**
     * Concurrent collections, because the server's thread adds requests and reads replies while
     * the test thread does the reverse.
     */
    val replies = ConcurrentHashMap<String, Pair<Int, String>>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/api/v1")
            requests += "$path ${exchange.requestBody.readBytes().decodeToString()}"
            val (code, body) = replies[path] ?: (404 to """{"message":"NOT_FOUND"}""")
            val bytes = body.toByteArray()
            // An empty body gives length 0, which HttpServer takes as chunked; closing the stream
            // then ends it.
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
        // Idling before each check lets queued main-looper work make the condition true. The 20 ms
        // sleep lets other threads answer, and after ten seconds check throws
        // IllegalStateException.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "condition not met in time" }
        Thread.sleep(20)
    }
}

/** As waitFor, with the clock moving a second at each look. */
fun advanceUntil(condition: () -> Boolean) = waitFor {
    // Each look costs about 20 ms of real time, so the ten-second limit allows hundreds of
    // simulated seconds for delayed tasks.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    condition()
}

/** The view that shows this text or hint, as a person finds it on screen. */
@Suppress("UNCHECKED_CAST")
fun <T : View> View.withText(text: String): T {
    if (this is TextView && (this.text.toString() == text || hint?.toString() == text)) return this as T
    if (this is ViewGroup) {
        for (i in 0 until childCount) {
            // runCatching swallows the NoSuchElementException of a child subtree without a match.
            // The return inside it leaves withText with the first match, depth-first.
            runCatching { return getChildAt(i).withText<T>(text) }
        }
    }
    throw NoSuchElementException(text)
}

fun wireGuardProfile(): String {
    // New random 32-byte keys on each call, Base64-encoded as the WireGuard parser reads them.
    fun key() = Base64.getEncoder().encodeToString(Random.nextBytes(32))
    return "[Interface]\nPrivateKey = ${key()}\nAddress = 10.8.0.2/32\n" +
        "[Peer]\nPublicKey = ${key()}\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\n"
}

/**
 * Entries in extra join config and, for an equal key, replace type, has_profile or profile. A null
 * profile gives has_profile false and an empty profile string.
 */
fun connectReply(protocol: String, profile: String?, extra: Map<String, String> = emptyMap()) = JSONObject(
    mapOf(
        "session_id" to 7,
        "vpn" to mapOf(
            "provider" to "panel",
            "protocol" to protocol,
            "config" to mapOf("type" to protocol, "has_profile" to (profile != null), "profile" to (profile ?: "")) + extra,
        ),
    ),
).toString()

/** The next start of this service that the app asked Android for. */
fun nextStarted(service: Class<*>): Intent {
    var started: Intent? = null
    waitFor {
        // nextStartedService removes each intent it returns, so starts of other services seen
        // while waiting are dropped.
        started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        started?.component?.className == service.name
    }
    return started!!
}

/** The host's part: Android would start the engine service that was asked for and bind it. */
fun startOpenVpnEngine() {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    // OpenVPNService starts without ACTION_START_KEY, such as stop requests, are skipped. Each
    // look waits up to ten seconds.
    val start = generateSequence { nextStarted(OpenVPNService::class.java) }.first { it.getStringExtra("ACTION_KEY") == "ACTION_START_KEY" }
    val service = Robolectric.buildService(OpenVPNService::class.java, start).create()
    // Intent() has no action, so onBind returns the service's StateBinder rather than VpnService's
    // binder. Binds to this component are then served with it.
    app.setComponentNameAndServiceForBindService(
        ComponentName(RuntimeEnvironment.getApplication(), OpenVPNService::class.java),
        service.get().onBind(Intent()),
    )
    service.startCommand(0, 1)
}
