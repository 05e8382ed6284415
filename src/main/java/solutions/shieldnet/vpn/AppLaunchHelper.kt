/*
 * Reads a package name and label from the "shieldnet" shared preferences, then either launches
 * that app or posts a notification whose tap launches it. Both entry points do nothing when no
 * package is stored, when it is blank, or when the package manager has no launch intent for it.
 */
package solutions.shieldnet.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

object AppLaunchHelper {
    const val PREF_PACKAGE = "launch_after_vpn_package"
    const val PREF_LABEL = "launch_after_vpn_label"

    private const val CHANNEL_ID = "shieldnet_vpn_launch"

    /**
     * Returns false when the package is missing, blank or not launchable, and returns true only
     * once startActivity has been called.
     */
    fun openSelectedApp(context: Context): Boolean {
        val prefs = context.getSharedPreferences("shieldnet", Context.MODE_PRIVATE)
        val packageName = prefs.getString(PREF_PACKAGE, null)?.takeIf { it.isNotBlank() } ?: return false
        val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        // NEW_TASK is required because the given context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return true
    }

    fun showOpenAppNotification(context: Context) {
        val prefs = context.getSharedPreferences("shieldnet", Context.MODE_PRIVATE)
        val packageName = prefs.getString(PREF_PACKAGE, null)?.takeIf { it.isNotBlank() } ?: return
        // When no label is stored, a fixed fallback label is shown in the notification text.
        val label = prefs.getString(PREF_LABEL, null)?.takeIf { it.isNotBlank() } ?: "app escolhida"
        val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Recreating a channel that already exists is a no-op, so this is safe to call on every
        // notification.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "ShieldNet VPN", NotificationManager.IMPORTANCE_HIGH)
        )
        // A fixed request code with FLAG_UPDATE_CURRENT makes each call replace the previous
        // pending intent rather than add another.
        val pendingIntent = PendingIntent.getActivity(
            context,
            41,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("ShieldNet VPN ligada")
            .setContentText("Tocar para abrir $label")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // Posting can throw SecurityException when notification permission is denied, and the
        // exception is swallowed so the caller carries on.
        try {
            manager.notify(4101, notification)
        } catch (_: SecurityException) {
        }
    }
}
