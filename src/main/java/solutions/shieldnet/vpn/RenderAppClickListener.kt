/*
 * Forwards each click to MainActivity.onRenderAppClick with the ten captured views and values,
 * followed by the clicked view. The listener keeps no state of its own, so what a click does is
 * decided entirely in onRenderAppClick.
 */
package solutions.shieldnet.vpn

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Holding these views keeps them and the activity reachable for as long as the listener stays
 * registered.
 */
class RenderAppClickListener(
    val passwordInput: EditText,
    val activity: MainActivity,
    val status: TextView,
    val loginLoading: Ref.BooleanRef,
    val loginCard: LinearLayout,
    val dashboard: LinearLayout,
    val loginButton: Button,
    val registerButton: Button,
    val scrollView: ScrollView,
    val dashboardCard: LinearLayout,
) : View.OnClickListener {
    override fun onClick(v: View) {
        // loginLoading is a shared Ref.BooleanRef, so writes made elsewhere after this listener
        // was built are seen at click time.
        MainActivity.onRenderAppClick(
            passwordInput,
            activity,
            status,
            loginLoading,
            loginCard,
            dashboard,
            loginButton,
            registerButton,
            scrollView,
            dashboardCard,
            v,
        )
    }
}
