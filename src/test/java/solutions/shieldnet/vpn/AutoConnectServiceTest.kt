package solutions.shieldnet.vpn

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class AutoConnectServiceTest {
    private val panel = TestPanel()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("shieldnet", Context.MODE_PRIVATE)
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    @Before
    fun signedIn() {
        ShadowVpnService.setPrepareResult(null)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        prefs.edit()
            .putString("token", "tok")
            .putString("device_uid", "uid-1")
            .putString("api_url", panel.url)
            .putBoolean("auto_connect", true)
            .putBoolean("boot_start", true)
            .apply()
        panel.replies["/app/heartbeat"] = 200 to """{"ok":true}"""
        panel.replies["/app/disconnect"] = 200 to """{"ok":true}"""
    }

    @After
    fun close() {
        EmbeddedWireGuard.disconnect()
        panel.close()
    }

    private fun boot(): ServiceController<AutoConnectService> {
        BootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        val service = Robolectric.buildService(AutoConnectService::class.java, nextStarted(AutoConnectService::class.java)).create().startCommand(0, 1)
        looper.idleFor(Duration.ofSeconds(20))
        return service
    }

    private fun ServiceController<AutoConnectService>.notice() =
        shadowOf(get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT)

    private fun beats() = panel.paths().count { it == "/app/heartbeat" }

    @Test
    fun bootConnectsWireGuardAndBeats() {
        panel.replies["/app/connect"] = 200 to connectReply("wireguard", wireGuardProfile())
        val service = boot()
        waitFor { prefs.getLong("boot_active_session_id", 0) == 7L && beats() == 1 }
        assertEquals("VPN ligada", service.notice())
        assertEquals("wireguard", prefs.getString("boot_protocol", null))
        assertTrue(panel.requests.any { it.startsWith("/app/connect") && "\"device_uid\":\"uid-1\"" in it })
        advanceUntil { beats() == 2 }
    }

    @Test
    fun bootConnectsOpenVpnOrStartsTheFallback() {
        panel.replies["/app/connect"] = 200 to connectReply("openvpn", "remote 127.0.0.1 1194\nauth-user-pass", mapOf("username" to "u", "password" to "p"))
        boot()
        // No engine answers the first try: after 60 s its tunnel is stopped and the connect retried.
        advanceUntil { app.nextStartedService?.getStringExtra("ACTION_KEY") == "ACTION_STOP_KEY" }
        advanceUntil { panel.paths().count { it == "/app/connect" } == 2 }
        startOpenVpnEngine()
        advanceUntil { prefs.getString("boot_protocol", null) == "openvpn" }

        panel.replies["/app/connect"] = 200 to connectReply("wireguard", null)
        boot()
        assertEquals("wireguard", nextStarted(ShieldNetVpnService::class.java).getStringExtra("protocol"))
    }

    @Test
    fun bootRetriesTwelveTimesThenStops() {
        panel.replies["/app/connect"] = 503 to """{"message":"VPN_TEMPORARILY_UNAVAILABLE"}"""
        val service = boot()
        advanceUntil { shadowOf(service.get()).isStoppedBySelf }
        assertEquals(12, panel.paths().count { it == "/app/connect" })
    }

    @Test
    fun transientHeartbeatFailuresKeepTheVpnAndSlowDown() {
        panel.replies["/app/connect"] = 200 to connectReply("wireguard", wireGuardProfile())
        panel.replies["/app/heartbeat"] = 502 to "Bad gateway"
        val service = boot()
        waitFor { service.notice() == "VPN ligada. A confirmar painel..." }
        advanceUntil { beats() == 4 }
        waitFor { service.notice() == "VPN ligada. A sincronizar painel..." }
        panel.replies["/app/heartbeat"] = 200 to """{"ok":true}"""
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals(4, beats())
        looper.idleFor(Duration.ofSeconds(30))
        waitFor { beats() == 5 }
        assertTrue(prefs.contains("boot_active_session_id"))
    }

    @Test
    fun heartbeatErrorsReconnectOrStop() {
        panel.replies["/app/connect"] = 200 to connectReply("wireguard", wireGuardProfile())
        panel.replies["/app/heartbeat"] = 409 to """{"message":"RECONNECT_REQUIRED","reconnect":true}"""
        val service = boot()
        waitFor { panel.requests.any { it.startsWith("/app/disconnect") && "panel_config_changed" in it } }
        assertFalse(prefs.contains("boot_active_session_id"))
        panel.replies["/app/heartbeat"] = 410 to """{"message":"SESSION_ENDED","reason":"heartbeat_timeout"}"""
        advanceUntil { panel.requests.any { it.startsWith("/app/disconnect") && "\"reason\":\"heartbeat_timeout\"" in it } }
        assertTrue(panel.paths().count { it == "/app/connect" } >= 2)

        prefs.edit().putBoolean("auto_connect", false).apply()
        panel.replies["/app/heartbeat"] = 403 to """{"message":"ACCOUNT_NOT_ACTIVE"}"""
        advanceUntil { shadowOf(service.get()).isStoppedBySelf }
        assertFalse(prefs.contains("boot_active_session_id"))
    }

    @Test
    fun packageReplacedClearsTheUpdateAndReopensTheApp() {
        prefs.edit().putBoolean("reopen_after_update", true).putString("pending_update_apk_path", "/x.apk")
            .putBoolean("boot_start", false).apply()
        BootReceiver().onReceive(context, Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")))
        assertEquals(null, app.nextStartedActivity)

        BootReceiver().onReceive(context, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        val reopened = app.nextStartedActivity
        assertEquals(MainActivity::class.java.name, reopened.component!!.className)
        assertTrue(reopened.getBooleanExtra("from_update", false))
        assertFalse(prefs.getBoolean("reopen_after_update", true))
        assertFalse(prefs.contains("pending_update_apk_path"))
    }
}
