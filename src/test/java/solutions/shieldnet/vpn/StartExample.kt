/*
 * Builds MainActivity once under Robolectric and prints the text of each visible TextView,
 * depth-first, so the first screen can be read from the console.
 */
package solutions.shieldnet.vpn

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): the host's part only. It writes the api_url setting it is given, builds and
 * resumes MainActivity and prints what the screen shows. Run with -Dtest=StartExample.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val apiUrl = System.getProperty("shieldnet.api_url", "http://127.0.0.1:8080/api/v1")
        // commit() writes before returning, so the URL is stored before MainActivity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("shieldnet", 0).edit().putString("api_url", apiUrl).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The sleep gives background threads a second, and idle then runs whatever they queued on
        // the main looper.
        Thread.sleep(1_000)
        shadowOf(Looper.getMainLooper()).idle()
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        // An invisible or gone view ends the walk for its whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) println("[${view.javaClass.simpleName}] ${view.text.ifEmpty { view.hint ?: "" }}")
        if (view is ViewGroup) (0 until view.childCount).forEach { show(view.getChildAt(it)) }
    }
}
