package solutions.shieldnet.vpn

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val panel = TestPanel()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("shieldnet", Context.MODE_PRIVATE)
    private lateinit var controller: ActivityController<MainActivity>

    @After
    fun close() {
        EmbeddedWireGuard.disconnect()
        panel.close()
    }

    private fun open(token: String? = null, vpnConsent: Boolean = true): View {
        if (vpnConsent) ShadowVpnService.setPrepareResult(null)
        prefs.edit().putString("api_url", panel.url).putString("token", token).apply()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller.get().window.decorView
    }

    private fun View.shows(text: String) = runCatching { withText<View>(text) }.isSuccess

    private fun View.login(reseller: String, user: String, password: String, button: String = "Entrar") {
        withText<EditText>("Codigo de revenda").setText(reseller)
        withText<EditText>("Utilizador").setText(user)
        withText<EditText>("Password ou codigo SN-4827#").setText(password)
        withText<Button>(button).performClick()
    }

    @Test
    fun opensOnTheLoginCardOrTheDashboardWhenATokenIsSaved() {
        val login = open()
        assertTrue(login.shows("ShieldNet VPN") && login.shows("Criado por ShieldNet Solutions"))
        assertEquals(View.VISIBLE, login.withText<Button>("Entrar").visibility)
        assertEquals(View.GONE, login.withText<Button>("Ligar").rootParent().visibility)

        val dashboard = open(token = "tok-saved")
        assertEquals(View.VISIBLE, dashboard.withText<Button>("Ligar").rootParent().visibility)
        assertEquals(View.GONE, dashboard.withText<Button>("Entrar").parent.let { it as View }.visibility)
    }

    private fun View.rootParent(): View = (parent as View).parent as View

    @Test
    fun loginSavesTheSessionAndShowsTheDashboard() {
        panel.replies["/app/login"] = 200 to """{"token":"tok-1"}"""
        val screen = open()
        screen.login("R1", "ana", "secret")
        waitFor { prefs.getString("token", null) == "tok-1" }
        assertEquals(panel.url, prefs.getString("api_url", null))
        assertTrue(prefs.getString("device_uid", null)!!.isNotBlank())
        assertTrue(panel.requests.any { it.startsWith("/app/login") && "\"reseller_code\":\"R1\"" in it })
        assertEquals("ana", (screen.withText<TextView>("ana")).text.toString())
        assertEquals(View.VISIBLE, screen.withText<Button>("Ligar").rootParent().visibility)
    }

    @Test
    fun loginRefusesABlankPasswordAndShowsPanelErrorsInPortuguese() {
        panel.replies["/app/login"] = 401 to """{"message":"INVALID_CREDENTIALS"}"""
        val screen = open()
        screen.login("R1", "ana", " ")
        assertTrue(screen.shows("Preenche revenda, utilizador e password"))
        assertFalse("/app/login" in panel.paths())

        screen.login("R1", "ana", "wrong")
        waitFor { screen.shows("User ou password invalidos") }
        assertEquals(null, prefs.getString("token", null))
        assertTrue(screen.withText<Button>("Entrar").isEnabled)
    }

    @Test
    fun accessCodeLoginShowsTheCustomerName() {
        panel.replies["/login-code"] = 200 to """{"token":"tok-2","customer":{"username":"Maria"}}"""
        val screen = open()
        screen.withText<EditText>("Password ou codigo SN-4827#").setText("SN-4827#")
        screen.withText<Button>("Entrar com codigo").performClick()
        waitFor { screen.shows("Maria") }
        assertEquals("tok-2", prefs.getString("token", null))
        assertTrue(panel.requests.any { it.startsWith("/login-code") && "SN-4827#" in it })
    }

    @Test
    fun wireGuardConnectsBeatsAndDisconnects() {
        panel.replies["/app/connect"] = 200 to connectReply("wireguard", wireGuardProfile())
        panel.replies["/app/heartbeat"] = 200 to """{"ok":true}"""
        panel.replies["/app/disconnect"] = 200 to """{"ok":true}"""
        val screen = open(token = "tok", vpnConsent = false)
        screen.withText<Button>("Ligar").performClick()
        // The system's consent dialog, answered by the user.
        val consent = shadowOf(controller.get()).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null)
        shadowOf(controller.get()).receiveResult(consent.intent, Activity.RESULT_OK, null)
        waitFor { screen.shows("VPN ligada (wireguard, Mais rapido)") && "/app/heartbeat" in panel.paths() }
        advanceUntil { panel.paths().count { it == "/app/heartbeat" } == 2 }

        screen.withText<Button>("Desligar").performClick()
        waitFor { "/app/disconnect" in panel.paths() }
        assertTrue(screen.shows("VPN desligada"))
        assertEquals("WireGuard ja estava desligado", EmbeddedWireGuard.disconnect())

        // A peer that never answers: Desligar does not wait for the handshake wait to end.
        panel.replies["/app/connect"] = 200 to connectReply("wireguard", wireGuardProfile().substringBefore("[Peer]"))
        screen.withText<Button>("Ligar").performClick()
        waitFor { panel.paths().count { it == "/app/connect" } == 2 }
        Thread.sleep(300)
        val clicked = System.currentTimeMillis()
        screen.withText<Button>("Desligar").performClick()
        assertTrue(System.currentTimeMillis() - clicked < 5_000)
    }

    @Test
    fun failedHeartbeatBringsTheTunnelDownWithItsMessage() {
        panel.replies["/app/connect"] = 200 to connectReply("wireguard", wireGuardProfile())
        panel.replies["/app/heartbeat"] = 403 to """{"message":"ACCOUNT_NOT_ACTIVE"}"""
        val screen = open(token = "tok")
        screen.withText<Button>("Ligar").performClick()
        waitFor { screen.shows("ACCOUNT_NOT_ACTIVE") }
        assertEquals("WireGuard ja estava desligado", EmbeddedWireGuard.disconnect())
        assertTrue(screen.withText<Button>("Ligar").isEnabled)
    }

    @Test
    fun openVpnHandsTheCredentialsToTheEngineAndConnects() {
        val profile = "client\nremote 127.0.0.1 1194\nproto udp\nauth-user-pass"
        panel.replies["/app/connect"] = 200 to connectReply("openvpn", profile, mapOf("username" to "vpnuser", "password" to "vpnpass"))
        panel.replies["/app/heartbeat"] = 200 to """{"ok":true}"""
        val screen = open(token = "tok")
        ((screen.withText<Button>("Ligar").parent as android.view.ViewGroup).getChildAt(0) as Spinner).setSelection(1)
        screen.withText<Button>("Ligar").performClick()

        startOpenVpnEngine()
        advanceUntil { screen.shows("VPN ligada (openvpn, Mais rapido)") }
        assertEquals("openvpn", prefs.getString("protocol", null))
        assertEquals("vpnuser\nvpnpass\n", context.filesDir.resolve("shieldnet-openvpn-auth.txt").readText())
    }

    @Test
    fun openVpnThatNeverComesUpFailsAfterSixtySeconds() {
        panel.replies["/app/connect"] = 200 to connectReply("openvpn", "client\nremote 127.0.0.1 1194")
        panel.replies["/app/disconnect"] = 200 to """{"ok":true}"""
        prefs.edit().putString("protocol", "openvpn").apply()
        val screen = open(token = "tok")
        screen.withText<Button>("Ligar").performClick()
        waitFor { screen.shows("A ligar openvpn...") && panel.paths().contains("/app/connect") }
        advanceUntil { screen.shows("OpenVPN sem resposta") }
        waitFor { "/app/disconnect" in panel.paths() }
    }

    @Test
    fun panelWithoutProfileStartsTheFallbackService() {
        panel.replies["/app/connect"] = 200 to connectReply("wireguard", null)
        panel.replies["/app/heartbeat"] = 200 to """{"ok":true}"""
        val screen = open(token = "tok")
        screen.withText<Button>("Ligar").performClick()
        assertEquals("auto", nextStarted(ShieldNetVpnService::class.java).getStringExtra("region"))
        waitFor { screen.shows("VPN ligada (wireguard, Mais rapido)") }
    }

    private fun install(packageName: String, label: String) {
        val app = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
        }
        val packageManager = shadowOf(context.packageManager)
        packageManager.installPackage(PackageInfo().apply { this.packageName = packageName; applicationInfo = app })
        val main = ComponentName(packageName, "$packageName.Main")
        packageManager.addActivityIfNotPresent(main).nonLocalizedLabel = label
        packageManager.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    private fun View.tap() {
        performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun AlertDialog.choose(label: String) = shadowOf(this).clickOnItem(shadowOf(this).items.indexOfFirst { it == label })

    @Test
    fun splitTunnelChoiceIsSummarisedAndReachesTheNextWireGuardProfile() {
        install("com.example.mail", "Mail")
        install("com.example.bank", "banco")
        val screen = open(token = "tok")
        assertTrue(screen.shows("Apps VPN: todas usam VPN"))
        screen.withText<Button>("Escolher apps").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val labels = shadowOf(dialog).items.map { it.toString() }
        assertTrue(labels.indexOf("banco") < labels.indexOf("Mail"))
        dialog.choose("Mail")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).tap()
        assertTrue(screen.shows("Apps VPN: so Mail"))
        assertTrue("IncludedApplications = com.example.mail" in SplitTunnelSettings.applyToWireGuardProfile(context, wireGuardProfile()))

        screen.withText<Button>("Escolher apps").performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).tap()
        assertTrue(screen.shows("Apps VPN: todas usam VPN"))
    }

    @Test
    fun chosenAppIsOpenedAfterConnecting() {
        install("com.example.maps", "Mapas")
        panel.replies["/app/connect"] = 200 to connectReply("wireguard", null)
        panel.replies["/app/heartbeat"] = 200 to """{"ok":true}"""
        val screen = open(token = "tok")
        screen.withText<CheckBox>("Abrir app depois de ligar").performClick()
        ShadowAlertDialog.getLatestAlertDialog().choose("Mapas")
        assertEquals("com.example.maps", prefs.getString(AppLaunchHelper.PREF_PACKAGE, null))
        assertEquals("Mapas", prefs.getString(AppLaunchHelper.PREF_LABEL, null))

        screen.withText<Button>("Ligar").performClick()
        var opened: Intent? = null
        waitFor { opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; opened != null }
        assertEquals("com.example.maps", opened!!.component!!.packageName)
    }

    @Test
    fun settingsCheckboxesFeedTheBootDecision() {
        val screen = open(token = "tok")
        screen.withText<CheckBox>("Ligar automaticamente").performClick()
        screen.withText<CheckBox>("Ligar ao arrancar").performClick()
        BootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(AutoConnectService::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("from_boot", false))

        screen.withText<CheckBox>("Ligar ao arrancar").performClick()
        BootReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)
    }

    @Test
    fun updateWaitsForTheInstallPermissionThenInstallsThroughFileProvider() {
        panel.replies["/app/version"] = 200 to """{"latest_version":"1.0.101","apk_url":"${panel.url}/files/app.apk","force_update":true,"notes":"Correcoes"}"""
        panel.replies["/files/app.apk"] = 200 to "APK-BYTES"
        shadowOf(context.packageManager).setCanRequestPackageInstalls(false)
        open()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Correcoes", shadowOf(dialog).message)
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).tap()

        val app = shadowOf(RuntimeEnvironment.getApplication())
        var settings: Intent? = null
        waitFor { settings = app.nextStartedActivity; settings != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings!!.action)
        assertTrue(prefs.getBoolean("pending_update_waiting_permission", false))

        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        val install = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://solutions.shieldnet.vpn.fileprovider/updates/shieldnet-update.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(prefs.getBoolean("reopen_after_update", false))
        assertEquals("APK-BYTES", java.io.File(prefs.getString("pending_update_apk_path", null)!!).readText())
    }
}
