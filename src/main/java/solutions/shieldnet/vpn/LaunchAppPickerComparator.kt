/*
 * Orders string pairs by their first element, lowercased in Locale.ROOT; the second element is
 * ignored.
 */
package solutions.shieldnet.vpn

import java.util.Locale

class LaunchAppPickerComparator : Comparator<Pair<String, String>> {
    override fun compare(a: Pair<String, String>, b: Pair<String, String>): Int =
        compareValues(a.first.lowercase(Locale.ROOT), b.first.lowercase(Locale.ROOT))
}
