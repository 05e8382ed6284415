package solutions.shieldnet.vpn

import java.util.Locale

/**
 * Orders apps by label, lowercased in [Locale.ROOT], using [compareValues].
 */
class InstalledSelectableAppsComparator : Comparator<MainActivity.SelectableApp> {
    /**
     * Locale.ROOT keeps the case mapping the same on every device locale, including Turkish.
     */
    override fun compare(a: MainActivity.SelectableApp, b: MainActivity.SelectableApp): Int =
        compareValues(
            a.label.lowercase(Locale.ROOT),
            b.label.lowercase(Locale.ROOT),
        )
}
