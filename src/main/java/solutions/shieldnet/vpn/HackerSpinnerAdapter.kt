/*
 * Styles spinner rows built from the platform's stock item and dropdown layouts with light text on
 * a dark background, 16 sp text and fixed padding.
 */
package solutions.shieldnet.vpn

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class HackerSpinnerAdapter(
    context: Context,
    items: List<String>,
) : ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, items) {
    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return style(super.getView(position, convertView, parent))
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return style(super.getDropDownView(position, convertView, parent))
    }

    /**
     * Only TextView rows are restyled and other views pass through unchanged. Padding is in raw
     * pixels, and styling runs on every bind, including recycled views.
     */
    private fun style(view: View): View {
        (view as? TextView)?.apply {
            setTextColor(Color.rgb(0xF2, 0xF6, 0xFC))
            setBackgroundColor(Color.rgb(0x12, 0x18, 0x21))
            textSize = 16f
            setPadding(18, 14, 18, 14)
        }
        return view
    }
}
