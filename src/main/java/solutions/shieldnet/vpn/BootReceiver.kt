/*
 * Reacts to system broadcasts in two stages. After this app's package is replaced, it clears
 * stored update state and may relaunch the app, falling back to a tap-to-open notification. Then,
 * for any received action, it starts AutoConnectService in the foreground when boot start, auto
 * connect and a saved token are all present. Failures are caught and logged through ShieldNetDebug
 * instead of crashing the receiver.
 */
package solutions.shieldnet.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        runCatching {
            handleReceive(context, intent)
        }.onFailure { error ->
            ShieldNetDebug.log(context, "BootReceiver ignored failure", error)
        }
    }

    private fun handleReceive(context: Context, intent: Intent) {
        val prefs = context.getSharedPreferences("shieldnet", Context.MODE_PRIVATE)
        val action = intent.action
        // A replacement counts either as MY_PACKAGE_REPLACED or as PACKAGE_REPLACED whose data URI
        // names this app's own package.
        val isPackageReplaced = action == Intent.ACTION_MY_PACKAGE_REPLACED ||
            (action == Intent.ACTION_PACKAGE_REPLACED && intent.data?.schemeSpecificPart == context.packageName)
        if (isPackageReplaced) {
            // The flag is read before it is reset, so one update triggers at most one relaunch.
            val shouldReopen = prefs.getBoolean("reopen_after_update", false)
            // The update bookkeeping is cleared whether or not a relaunch follows.
            prefs.edit()
                .putBoolean("reopen_after_update", false)
                .remove("pending_update_apk_path")
                .putBoolean("pending_update_waiting_permission", false)
                .apply()
            if (shouldReopen) {
                reopenAppAfterUpdate(context)
            }
        }

        val shouldBootStart = prefs.getBoolean("boot_start", false)
        val shouldAutoConnect = prefs.getBoolean("auto_connect", false)
        val token = prefs.getString("token", null)
        // All three conditions must hold. A null token or either switch being off stops here.
        if (!shouldBootStart || !shouldAutoConnect || token == null) return

        val serviceIntent = Intent(context, AutoConnectService::class.java)
            .putExtra("from_boot", action == Intent.ACTION_BOOT_COMPLETED)
        // Starting a foreground service from the background can throw, so the error is logged and
        // dropped.
        runCatching {
            context.startForegroundService(serviceIntent)
        }.onFailure { error ->
            ShieldNetDebug.log(context, "BootReceiver could not start AutoConnectService", error)
        }
    }

    private fun reopenAppAfterUpdate(context: Context) {
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // CLEAR_TOP together with SINGLE_TOP reuses a running launcher activity instead of
        // stacking a new one.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        launchIntent.putExtra("from_update", true)
        // Any exception from startActivity turns into false here, which triggers the notification
        // fallback.
        val opened = runCatching { context.startActivity(launchIntent) }.isSuccess
        if (!opened) {
            showUpdateFinishedNotification(context, launchIntent)
        }
    }

    private fun showUpdateFinishedNotification(context: Context, launchIntent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "shieldnet_update"
        manager.createNotificationChannel(
            NotificationChannel(channelId, "ShieldNet VPN", NotificationManager.IMPORTANCE_HIGH)
        )
        val pendingIntent = PendingIntent.getActivity(
            context,
            78,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("ShieldNet VPN atualizada")
            .setContentText("Tocar para abrir a app")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // Notify failures such as a denied permission are ignored.
        runCatching { manager.notify(7801, notification) }
    }
}
