/*
 * Logs a message to logcat, at error level when a throwable is given. If a context is present, it
 * also appends a timestamped line to shieldnet-debug.log in the app's external files directory, or
 * in internal storage when that is unavailable. Failures while writing the file are swallowed.
 */
package solutions.shieldnet.vpn

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ShieldNetDebug {
    private const val TAG = "ShieldNet"
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun log(context: Context?, message: String, error: Throwable? = null) {
        if (error == null) {
            Log.d(TAG, message)
        } else {
            Log.e(TAG, message, error)
        }

        val logContext = context ?: return
        try {
            val dir = logContext.getExternalFilesDir(null) ?: logContext.filesDir
            val file = File(dir, "shieldnet-debug.log")
            val details = error?.let { " | ${it.javaClass.simpleName}: ${it.message}" }.orEmpty()
            file.appendText(
                "${dateFormat.format(Date())} $message$details\n",
            )
        } catch (_: Throwable) {
            // Failures while writing the debug file are ignored.
        }
    }
}
