/*
 * Runnable that passes its nine captured values to MainActivity.runRenderStatus when run. All of
 * them are fixed at construction, so showing a changed state, region or coin count needs a new
 * task.
 */
package solutions.shieldnet.vpn

import android.widget.Button
import android.widget.TextView

class RenderStatusTask(
    val activity: MainActivity,
    val selectedProfile: String,
    val vpnState: String,
    val region: String,
    val selectedCoins: Long,
    val status: TextView,
    val connectButton: Button,
    val disconnectButton: Button,
    val selectedCode: String,
) : Runnable {
    override fun run() {
        MainActivity.runRenderStatus(
            activity,
            selectedProfile,
            vpnState,
            region,
            selectedCoins,
            status,
            connectButton,
            disconnectButton,
            selectedCode,
        )
    }
}
