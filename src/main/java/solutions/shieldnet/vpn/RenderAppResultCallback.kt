package solutions.shieldnet.vpn

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Three-argument callback returning Unit that forwards to MainActivity.onRenderAppResult. Only
 * [rewardsLoading] is shared mutable state; the other captured values are fixed at construction.
 */
class RenderAppResultCallback(
    val activity: MainActivity,
    val status: TextView,
    val rewardsButton: Button,
    val email: String,
    val firstOption: CheckBox,
    val secondOption: CheckBox,
    val thirdOption: CheckBox,
    val couponsButton: Button,
    val logo: ImageView,
    val planName: TextView,
    val planDate: TextView,
    val planCard: LinearLayout,
    val planButton: Button,
    val planSubtitle: TextView,
    val dashboard: LinearLayout,
    val loginButton: Button,
    val registerButton: Button,
    val connectButton: Button,
    val showCouponForm: Boolean,
    val rewardsLoading: Ref.BooleanRef,
    val passwordInput: EditText,
    val scrollView: ScrollView,
) : Function3<Boolean, String, String, Unit> {
    override fun invoke(ok: Boolean, message: String, customerName: String) {
        // The invoke arguments ok, message and customerName are passed after all captured values,
        // in that order.
        MainActivity.onRenderAppResult(
            activity,
            status,
            rewardsButton,
            email,
            firstOption,
            secondOption,
            thirdOption,
            couponsButton,
            logo,
            planName,
            planDate,
            planCard,
            planButton,
            planSubtitle,
            dashboard,
            loginButton,
            registerButton,
            connectButton,
            showCouponForm,
            rewardsLoading,
            passwordInput,
            scrollView,
            ok,
            message,
            customerName,
        )
    }
}
