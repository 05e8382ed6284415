/*
 * Brings a VPN tunnel up from a background foreground service, typically after boot, using the
 * token, device uid, API URL and protocol stored in shared preferences. A start command checks
 * credentials and VPN permission, optionally waits 20 seconds after boot, then polls for an
 * internet-capable network every 10 seconds before asking the API to connect. The API reply
 * selects the embedded WireGuard tunnel, the embedded OpenVPN tunnel guarded by a 60-second
 * timeout, or a separate VPN service, and failures retry every 10 seconds. Once a session id is
 * known, a heartbeat loop keeps the session alive and either reconnects or stops, depending on the
 * panel's answer. All delays go through one main-looper Handler, heartbeat replies are posted back
 * onto it, and onDestroy clears everything still pending.
 */
package solutions.shieldnet.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.lanlevio.basevpn.state.ConnectionState

class AutoConnectService : Service() {
    private val api = ShieldNetApi()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One budget shared by network waits and connect retries, because both carry the same attempt
     * counter. For example, if the network becomes ready on attempt 5, connect tries run at
     * attempts 5 through 12, eight in all.
     */
    private val maxBootAttempts = 12
    private var activeProtocol = "wireguard"
    /**
     * The active* fields are set only by markBootConnected and cleared on reconnect or stop, and
     * heartbeat replies are compared against them to drop stale answers.
     */
    private var activeSessionId: Long? = null
    private var activeDeviceUid: String? = null
    private var heartbeatRunning = false
    /**
     * Counts consecutive transient heartbeat failures. A success or a reconnect resets it, and
     * from 4 upward the heartbeat interval grows to 60 seconds.
     */
    private var transientHeartbeatFailures = 0
    /**
     * The current* fields hold the last arguments given to performConnect so reconnectFromService
     * can start over with them. Until performConnect has run, the blank token makes a reconnect
     * stop the service instead.
     */
    private var currentStartId = 0
    private var currentApiUrl = "https://panel.vpn-service.example/api/v1"
    private var currentToken = ""
    private var currentDeviceUid = ""
    private var currentProtocol = "wireguard"

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Any throw during startup stops only this start id and returns START_NOT_STICKY, so the
     * system does not restart a service that failed to initialise.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return try {
            handleStartCommand(intent, startId)
        } catch (error: Throwable) {
            ShieldNetDebug.log(this, "AutoConnect crashed during startup guard", error)
            stopSelf(startId)
            START_NOT_STICKY
        }
    }

    private fun handleStartCommand(intent: Intent?, startId: Int): Int {
        // Runs before any check, so even the early-exit paths below have already called
        // startForeground once.
        safeStartForeground("A preparar VPN...")
        val prefs = getSharedPreferences("shieldnet", MODE_PRIVATE)
        val token = prefs.getString("token", null)
        val deviceUid = prefs.getString("device_uid", null)
        val apiUrl = prefs.getString("api_url", "https://panel.vpn-service.example/api/v1")
        val protocol = prefs.getString("protocol", "wireguard") ?: "wireguard"
        // A sticky restart delivers a null intent, which means attempt 1 and no boot delay.
        val attempt = intent?.getIntExtra("attempt", 1) ?: 1
        val fromBoot = intent?.getBooleanExtra("from_boot", false) == true
        // Give the system time to settle after boot before the first attempt
        val bootDelayMs = if (fromBoot && attempt == 1) 20_000L else 0L

        if (token == null || deviceUid == null) {
            ShieldNetDebug.log(this, "AutoConnect skipped: missing token or device uid")
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // A non-null result means user consent is still needed, which a background service cannot
        // ask for, so the start is abandoned without retry.
        if (VpnService.prepare(this) != null) {
            ShieldNetDebug.log(this, "AutoConnect skipped: VPN permission not granted")
            stopSelf(startId)
            return START_NOT_STICKY
        }

        handler.postDelayed(
            {
                waitForNetworkThenConnect(startId, attempt, apiUrl ?: "https://panel.vpn-service.example/api/v1", token, deviceUid, protocol)
            },
            bootDelayMs
        )
        // Sticky because connection work is still pending on the handler.
        return START_STICKY
    }

    private fun performConnect(startId: Int, attempt: Int, apiUrl: String, token: String, deviceUid: String, protocol: String) {
        currentStartId = startId
        currentApiUrl = apiUrl
        currentToken = token
        currentDeviceUid = deviceUid
        currentProtocol = protocol
        ShieldNetDebug.log(this, "AutoConnect starting protocol=$protocol attempt=$attempt")
        api.setBaseUrl(apiUrl)
        api.token = token
        try {
            // The callback gets the same attempt number, so a failed result feeds retryOrStop with
            // the budget already used.
            api.connect(deviceUid, "auto", protocol) { result ->
                handleConnectResult(startId, attempt, apiUrl, token, deviceUid, protocol, result)
            }
        } catch (error: Throwable) {
            // Covers a synchronous throw inside connect. In that case the callback never runs and
            // the retry must be scheduled here.
            ShieldNetDebug.log(this, "AutoConnect API call failed before callback", error)
            retryOrStop(startId, attempt, apiUrl, token, deviceUid, protocol)
        }
    }

    private fun handleConnectResult(
        startId: Int,
        attempt: Int,
        apiUrl: String,
        token: String,
        deviceUid: String,
        protocol: String,
        result: ConnectionResult
    ) {
        try {
            ShieldNetDebug.log(
                this,
                "AutoConnect API ok=${result.ok} protocol=${result.protocol} session=${result.sessionId} hasProfile=${result.hasProfile}"
            )
            // A protocol returned by the server overrides the requested one when choosing a
            // tunnel, but the retries below still pass on the requested protocol.
            val effectiveProtocol = result.protocol ?: protocol
            // Both embedded-tunnel branches need ok, hasProfile and a non-blank profile, and
            // anything else that is ok falls through to the separate service.
            if (result.ok && result.hasProfile && !result.profile.isNullOrBlank() && effectiveProtocol == "wireguard") {
                try {
                    EmbeddedWireGuard.connect(this, result.profile)
                    // The session is recorded only after connect returned without throwing.
                    markBootConnected(result.sessionId, deviceUid, "Mais rapido", effectiveProtocol)
                    val launchApp = AppLaunchHelper.openSelectedApp(this)
                    AppLaunchHelper.showOpenAppNotification(this)
                    ShieldNetDebug.log(this, "AutoConnect WireGuard connected; launchApp=$launchApp")
                } catch (error: Exception) {
                    ShieldNetDebug.log(this, "AutoConnect WireGuard failed")
                    retryOrStop(startId, attempt, apiUrl, token, deviceUid, protocol)
                }
            } else if (result.ok && result.hasProfile && !result.profile.isNullOrBlank() && effectiveProtocol == "openvpn") {
                try {
                    // Ensures only the first of timeout / state callback takes effect
                    var finished = false
                    val timeout = Runnable {
                        if (!finished) {
                            finished = true
                            // A timeout brings the pending tunnel down and counts as a failed
                            // attempt.
                            EmbeddedOpenVpn.disconnect(this)
                            retryOrStop(startId, attempt, apiUrl, token, deviceUid, protocol)
                        }
                    }
                    handler.postDelayed(timeout, 60_000L)
                    EmbeddedOpenVpn.connect(
                        context = this,
                        profile = result.profile,
                        username = result.username,
                        password = result.password
                    ) { state ->
                        ShieldNetDebug.log(this, "AutoConnect OpenVPN state=${state.name}")
                        // States other than CONNECTED and PERMISSION_NOT_GRANTED are only logged
                        // and leave the attempt pending until the timeout fires.
                        if (!finished && state == ConnectionState.CONNECTED) {
                            finished = true
                            handler.removeCallbacks(timeout)
                            markBootConnected(result.sessionId, deviceUid, "Mais rapido", effectiveProtocol)
                            val launchApp = AppLaunchHelper.openSelectedApp(this)
                            AppLaunchHelper.showOpenAppNotification(this)
                            ShieldNetDebug.log(this, "AutoConnect OpenVPN connected; launchApp=$launchApp")
                        } else if (!finished && state == ConnectionState.PERMISSION_NOT_GRANTED) {
                            finished = true
                            handler.removeCallbacks(timeout)
                            // A missing permission ends this start without retrying, because
                            // another attempt would hit the same refusal.
                            stopSelf(startId)
                        }
                    }
                } catch (error: Exception) {
                    ShieldNetDebug.log(this, "AutoConnect OpenVPN failed")
                    retryOrStop(startId, attempt, apiUrl, token, deviceUid, protocol)
                }
            } else if (result.ok) {
                // Ok replies without a usable profile for either embedded tunnel are handed to the
                // separate service with the originally requested protocol.
                startService(
                    Intent(this, ShieldNetVpnService::class.java)
                        .putExtra("region", "auto")
                        .putExtra("protocol", protocol)
                )
                markBootConnected(result.sessionId, deviceUid, "Mais rapido", protocol)
                val launchApp = AppLaunchHelper.openSelectedApp(this)
                AppLaunchHelper.showOpenAppNotification(this)
                ShieldNetDebug.log(this, "AutoConnect fallback service started; launchApp=$launchApp")
            } else {
                ShieldNetDebug.log(this, "AutoConnect failed: ${result.message}")
                retryOrStop(startId, attempt, apiUrl, token, deviceUid, protocol)
            }
        } catch (error: Throwable) {
            ShieldNetDebug.log(this, "AutoConnect result handler failed", error)
            retryOrStop(startId, attempt, apiUrl, token, deviceUid, protocol)
        }
    }

    private fun retryOrStop(startId: Int, attempt: Int, apiUrl: String, token: String, deviceUid: String, protocol: String) {
        // Attempt 12 failing stops the start id. Below that, the next try follows in 10 seconds
        // and calls performConnect directly, without re-checking the network.
        if (attempt >= maxBootAttempts) {
            stopSelf(startId)
            return
        }
        val nextAttempt = attempt + 1
        ShieldNetDebug.log(this, "AutoConnect retry scheduled attempt=$nextAttempt")
        handler.postDelayed(
            {
                performConnect(startId, nextAttempt, apiUrl, token, deviceUid, protocol)
            },
            10_000L
        )
    }

    private fun markBootConnected(sessionId: Long?, deviceUid: String, countryLabel: String, protocol: String) {
        // Without a session id nothing is recorded and no heartbeat starts, so the service stays
        // in the foreground with its previous text.
        if (sessionId == null) return
        activeSessionId = sessionId
        activeDeviceUid = deviceUid
        activeProtocol = protocol
        heartbeatRunning = true
        // The boot_* keys describe the running session for readers outside this class and are
        // removed again on reconnect or stop.
        getSharedPreferences("shieldnet", MODE_PRIVATE)
            .edit()
            .putLong("boot_active_session_id", sessionId)
            .putString("boot_active_device_uid", deviceUid)
            .putLong("boot_connected_at", System.currentTimeMillis())
            .putString("boot_connected_country", countryLabel)
            .putString("boot_protocol", protocol)
            .apply()
        safeStartForeground("VPN ligada")
        // Removing first keeps a single heartbeat chain when a session is marked connected more
        // than once.
        handler.removeCallbacks(heartbeat)
        handler.post(heartbeat)
    }

    /**
     * Each run sends one request, and the next run is scheduled only from its reply, so at most
     * one heartbeat is in flight at a time.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            val sessionId = activeSessionId
            val deviceUid = activeDeviceUid
            // Guards runs left over from a session that was cleared between scheduling and
            // execution.
            if (!heartbeatRunning || sessionId == null || deviceUid == null) return
            api.heartbeat(deviceUid, sessionId, activeProtocol) { result ->
                handler.post {
                    // Ignore replies that belong to a session which is no longer active
                    if (!heartbeatRunning || activeSessionId != sessionId || activeDeviceUid != deviceUid) return@post
                    if (result.ok) {
                        transientHeartbeatFailures = 0
                        // Inside the lambda `this` still refers to the heartbeat Runnable, so this
                        // reschedules the loop itself.
                        handler.postDelayed(this, 30_000L)
                    } else if (result.transient) {
                        transientHeartbeatFailures += 1
                        safeStartForeground(
                            if (transientHeartbeatFailures >= 4) {
                                "VPN ligada. A sincronizar painel..."
                            } else {
                                "VPN ligada. A confirmar painel..."
                            }
                        )
                        // Failures 1 to 3 keep the 30-second interval, and the 4th and later ones
                        // back off to 60 seconds while showing the syncing text.
                        handler.postDelayed(this, if (transientHeartbeatFailures >= 4) 60_000L else 30_000L)
                    } else if (result.reconnect) {
                        ShieldNetDebug.log(this@AutoConnectService, "AutoConnect heartbeat reconnect required")
                        reconnectFromService(sessionId, "panel_config_changed", "Configuracao alterada no painel.")
                    } else {
                        ShieldNetDebug.log(
                            this@AutoConnectService,
                            "AutoConnect heartbeat stopped: ${result.message} reason=${result.reason}"
                        )
                        // Reached only for non-transient, non-reconnect replies. Whether the
                        // tunnel is rebuilt or torn down depends on the auto_connect setting and
                        // the reason.
                        if (shouldReconnect(result)) {
                            reconnectFromService(
                                sessionId = sessionId,
                                reason = result.reason ?: "heartbeat_timeout",
                                message = result.detail ?: "VPN caiu em segundo plano."
                            )
                        } else {
                            stopVpnAndSelf()
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false whenever auto_connect is off. The listed reasons force a reconnect, and any
     * other reason, including null, falls back to the transient flag, which is false on the
     * heartbeat path that calls this.
     */
    private fun shouldReconnect(result: HeartbeatResult): Boolean {
        val autoConnect = getSharedPreferences("shieldnet", MODE_PRIVATE).getBoolean("auto_connect", false)
        if (!autoConnect) return false
        return when (result.reason) {
            "app_disconnect" -> true
            "vpn_start_failed" -> true
            "no_internet" -> true
            "heartbeat_timeout" -> true
            "app_error" -> true
            else -> result.transient
        }
    }

    /**
     * Clearing the active fields first makes the reply guard in heartbeat drop any answer still in
     * flight for the old session.
     */
    private fun reconnectFromService(sessionId: Long, reason: String, message: String) {
        heartbeatRunning = false
        transientHeartbeatFailures = 0
        activeSessionId = null
        activeDeviceUid = null
        getSharedPreferences("shieldnet", MODE_PRIVATE)
            .edit()
            .remove("boot_active_session_id")
            .remove("boot_active_device_uid")
            .remove("boot_connected_at")
            .remove("boot_connected_country")
            .remove("boot_protocol")
            .apply()
        // The panel is told the reason and message, and its reply is ignored, so teardown never
        // waits on the network.
        api.disconnect(sessionId, reason, message = message) { _, _ -> }
        // Both tunnels are disconnected regardless of which one was in use.
        EmbeddedWireGuard.disconnect()
        EmbeddedOpenVpn.disconnect(this)
        safeStartForeground("VPN caiu. A religar...")
        // After 5 seconds the connect flow restarts at attempt 1, so a reconnect gets a fresh
        // attempt budget.
        handler.postDelayed(
            {
                if (currentToken.isNotBlank() && currentApiUrl.isNotBlank()) {
                    waitForNetworkThenConnect(
                        startId = currentStartId,
                        attempt = 1,
                        apiUrl = currentApiUrl,
                        token = currentToken,
                        deviceUid = currentDeviceUid,
                        protocol = currentProtocol
                    )
                } else {
                    stopSelf()
                }
            },
            5_000L
        )
    }

    /**
     * Same local cleanup as a reconnect, but the panel is not notified and nothing is rescheduled.
     */
    private fun stopVpnAndSelf() {
        heartbeatRunning = false
        activeSessionId = null
        activeDeviceUid = null
        getSharedPreferences("shieldnet", MODE_PRIVATE)
            .edit()
            .remove("boot_active_session_id")
            .remove("boot_active_device_uid")
            .remove("boot_connected_at")
            .remove("boot_connected_country")
            .remove("boot_protocol")
            .apply()
        EmbeddedWireGuard.disconnect()
        EmbeddedOpenVpn.disconnect(this)
        // Without a start id this stops the service even if newer start commands arrived.
        stopSelf()
    }

    private fun waitForNetworkThenConnect(
        startId: Int,
        attempt: Int,
        apiUrl: String,
        token: String,
        deviceUid: String,
        protocol: String
    ) {
        // A ready network moves straight to connecting with the current attempt, so waiting spends
        // the same budget as retries.
        if (isNetworkReady()) {
            performConnect(startId, attempt, apiUrl, token, deviceUid, protocol)
            return
        }
        // For example, with no network at all, checks run at attempts 1 to 12, about 110 seconds
        // apart from any boot delay, and then the start id is stopped.
        if (attempt >= maxBootAttempts) {
            ShieldNetDebug.log(this, "AutoConnect stopped: network never became ready")
            stopSelf(startId)
            return
        }
        safeStartForeground("A aguardar internet...")
        handler.postDelayed(
            {
                waitForNetworkThenConnect(startId, attempt + 1, apiUrl, token, deviceUid, protocol)
            },
            10_000L
        )
    }

    private fun isNetworkReady(): Boolean {
        // If the connectivity service is unavailable the check passes and connecting is attempted
        // anyway. Only the INTERNET capability is checked.
        val manager = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun safeStartForeground(text: String) {
        try {
            // A fixed id means each call replaces the text of the same notification instead of
            // adding a new one.
            startForeground(4201, foregroundNotification(text))
        } catch (error: Throwable) {
            ShieldNetDebug.log(this, "AutoConnect foreground notification failed: $text", error)
        }
    }

    private fun foregroundNotification(text: String): Notification {
        val channelId = "shieldnet_auto_connect"
        val manager = getSystemService(NotificationManager::class.java)
        // Registering a channel whose id already exists does not create a duplicate, so calling
        // this on every update is harmless.
        manager.createNotificationChannel(
            NotificationChannel(channelId, "SecureLink VPN", NotificationManager.IMPORTANCE_LOW)
        )
        return Notification.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("SecureLink VPN")
            .setContentText(text)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        heartbeatRunning = false
        // Drops pending network waits, retries, OpenVPN timeouts and heartbeats. A heartbeat reply
        // that arrives later is stopped by its heartbeatRunning check.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
