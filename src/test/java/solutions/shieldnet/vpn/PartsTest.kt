/*
 * Robolectric tests that run the app's API client, debug log, embedded OpenVPN start and
 * split-tunnel settings against the loopback TestPanel. The login test keeps one ShieldNetApi
 * across three panel answers. It then checks both the messages and the paths the panel recorded.
 * The OpenVPN test takes the profile from the service start that EmbeddedOpenVpn asked Android for
 * and feeds it back to OpenVpnCreds, so the username comes from the auth file written during
 * connect.
 */
package solutions.shieldnet.vpn

import android.content.Context
import com.lanlevio.openvpn.configuration.OpenVPNConfig
import com.lanlevio.openvpn.service.OpenVPNService
import com.wireguard.config.Config
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import net.alrolin.ovpn3.ClientAPI_OpenVPNClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PartsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Blocks the test thread for at most ten seconds on the latch. If the callback has not come by
     * then, the empty string is returned and the caller's assertion fails on it.
     */
    private fun ShieldNetApi.loginMessage(): String {
        var message = ""
        val done = CountDownLatch(1)
        login("R1", "ana", "secret", "uid-1", "phone") { _, text -> message = text; done.countDown() }
        done.await(10, TimeUnit.SECONDS)
        return message
    }

    @Test
    fun apiKeepsItsUrlTriesTheOthersAndTakesAJsonErrorAsFinal() = TestPanel().use { panel ->
        val api = ShieldNetApi().apply { setBaseUrl("${panel.url}/") }
        panel.replies["/app/login"] = 403 to """{"message":"DEVICE_LIMIT_REACHED"}"""
        assertEquals("Limite de dispositivos atingido", api.loginMessage())

        panel.replies["/app/login"] = 502 to "Bad gateway"
        assertEquals("Sem ligacao ao servidor", api.loginMessage())

        panel.replies["/app/login"] = 200 to """{"token":"tok-3"}"""
        assertEquals("Login efetuado", api.loginMessage())
        assertEquals("tok-3", api.token)
        // Three logins made three requests, so neither the JSON 403 nor the 502 made the client
        // ask this panel again. The paths are "/app/login", not "//app/login", so the trailing
        // slash given to setBaseUrl is joined as a single slash.
        assertEquals(listOf("/app/login", "/app/login", "/app/login"), panel.paths())
    }

    @Test
    fun debugLogAppendsToItsFile() {
        ShieldNetDebug.log(context, "first line")
        ShieldNetDebug.log(context, "failed", IllegalStateException("boom"))
        val lines = File(context.getExternalFilesDir(null), "shieldnet-debug.log").readLines()
        assertTrue(lines[0].endsWith(" first line"))
        assertTrue(lines[1].endsWith(" failed | IllegalStateException: boom"))
    }

    @Test
    fun openVpnProfileIsNormalisedAndItsAuthFileFeedsTheClient() {
        EmbeddedOpenVpn.connect(
            context,
            "remote vpn.surfshark.com 1194\r\nproto tcp\ncomp-lzo\ncipher AES-256-GCM\ncompress lz4\nconnect-timeout 5\nauth-user-pass\nverb 3\n",
            " vpnuser ",
            "vpnpass",
        )
        val config = nextStarted(OpenVPNService::class.java).getSerializableExtra("CONFIGURATION_KEY") as OpenVPNConfig
        val auth = File(context.filesDir, "shieldnet-openvpn-auth.txt")
        // Traced from the input: the CRLF ends are gone and proto tcp becomes tcp-client. comp-lzo
        // and compress are dropped, and auth-user-pass gains the auth file path. verb 3 becomes 4,
        // and connect-timeout 5 is removed and comes back as 20 after auth-retry nointeract. No
        // trailing empty entry means the file has no final newline.
        assertEquals(
            listOf(
                "remote vpn.surfshark.com 1194", "proto tcp-client", "cipher AES-256-GCM", "auth-user-pass ${auth.absolutePath}",
                "verb 4", "auth-retry nointeract", "connect-timeout 20", "connect-retry-max 2",
            ),
            config.file.lines(),
        )
        val client = ClientAPI_OpenVPNClient()
        OpenVpnCreds.provide(client, config.file)
        // The padded " vpnuser " comes back trimmed.
        assertEquals("vpnuser", client.credentials().username)
        EmbeddedOpenVpn.disconnect(context)
    }

    @Test
    fun splitTunnelRuleReplacesOldRulesInsideTheInterface() {
        SplitTunnelSettings.save(
            context,
            SplitTunnelSettings.MODE_EXCLUDE,
            setOf("b.app", "a.app", "com.google.android.projection.gearhead"),
            setOf("B", "A", "Android Auto"),
        )
        val profile = wireGuardProfile().replace("[Interface]\n", "[Interface]\nIncludedApplications = old.app\n")
        val withRule = SplitTunnelSettings.applyToWireGuardProfile(context, profile)
        // The saved packages come out sorted and at the end of the Interface section. The saved
        // Android Auto package is not among them.
        assertTrue("ExcludedApplications = a.app, b.app\n[Peer]" in withRule)
        val parsed = Config.parse(withRule.byteInputStream()).`interface`
        assertEquals(setOf("a.app", "b.app"), parsed.excludedApplications)
        // The old IncludedApplications line must be gone, since WireGuard's parser rejects an
        // interface that names both included and excluded applications.
        assertTrue(parsed.includedApplications.isEmpty())
        assertTrue(SplitTunnelSettings.summary(context).startsWith("Apps fora da VPN: "))
    }
}
