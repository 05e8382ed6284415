/*
 * Keeps a per-app VPN split-tunnel choice in private shared preferences and writes it into
 * WireGuard profile text. read is the one path to the stored state, and both summary and
 * applyToWireGuardProfile call it, so its filtering and mode fallback reach every caller. save and
 * clear commit with apply, which writes to disk in the background.
 */
package solutions.shieldnet.vpn

import android.content.Context

object SplitTunnelSettings {
    private const val PREFS = "shieldnet"
    private const val KEY_MODE = "split_tunnel_mode"
    private const val KEY_PACKAGES = "split_tunnel_packages"
    private const val KEY_LABELS = "split_tunnel_labels"
    private const val ANDROID_AUTO_PACKAGE = "com.google.android.projection.gearhead"

    const val MODE_NONE = "none"
    const val MODE_ONLY = "only"
    const val MODE_EXCLUDE = "exclude"

    data class Selection(
        val mode: String,
        val packages: Set<String>,
        val labels: Set<String>,
    ) {
        /**
         * A mode with an empty package set still counts as inactive, so callers treat it like no
         * split tunnelling.
         */
        val isActive: Boolean get() = mode != MODE_NONE && packages.isNotEmpty()
    }

    fun read(context: Context): Selection {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val mode = prefs.getString(KEY_MODE, MODE_NONE) ?: MODE_NONE
        // One fixed package is dropped on every read, even if it was saved; its label is dropped
        // separately below, so the label and package counts can differ.
        val packages = (prefs.getStringSet(KEY_PACKAGES, emptySet()) ?: emptySet())
            .filterNot { it == ANDROID_AUTO_PACKAGE }
            .toSet()
        val labels = (prefs.getStringSet(KEY_LABELS, emptySet()) ?: emptySet())
            .filterNot { it.equals("Android Auto", ignoreCase = true) }
            .toSet()
        // The mode falls back to none when filtering leaves no packages, for example when the
        // saved set held only the filtered package.
        return Selection(
            mode = if (packages.isEmpty()) MODE_NONE else mode,
            packages = packages,
            labels = labels
        )
    }

    fun save(context: Context, mode: String, packages: Set<String>, labels: Set<String>) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_MODE, if (packages.isEmpty()) MODE_NONE else mode)
            .putStringSet(KEY_PACKAGES, packages)
            .putStringSet(KEY_LABELS, labels)
            .apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_MODE, MODE_NONE)
            .remove(KEY_PACKAGES)
            .remove(KEY_LABELS)
            .apply()
    }

    fun summary(context: Context): String {
        val selection = read(context)
        if (!selection.isActive) return "Apps VPN: todas usam VPN"
        // At most three labels are shown; with no labels the joined text is blank, so the package
        // count is shown instead, as in "2 app(s)".
        val appsText = selection.labels.take(3).joinToString(", ").ifBlank { "${selection.packages.size} app(s)" }
        // The suffix counts labels beyond three, so five labels give " +2".
        val suffix = if (selection.labels.size > 3) " +${selection.labels.size - 3}" else ""
        return when (selection.mode) {
            MODE_ONLY -> "Apps VPN: so $appsText$suffix"
            MODE_EXCLUDE -> "Apps fora da VPN: $appsText$suffix"
            else -> "Apps VPN: todas usam VPN"
        }
    }

    fun applyToWireGuardProfile(context: Context, profile: String): String {
        val selection = read(context)
        // Existing app rules are stripped first, so repeated calls don't stack lines and an
        // inactive selection returns a profile without them.
        val cleanProfile = removeWireGuardAppRules(profile)
        if (!selection.isActive) return cleanProfile

        val key = when (selection.mode) {
            MODE_ONLY -> "IncludedApplications"
            MODE_EXCLUDE -> "ExcludedApplications"
            else -> return cleanProfile
        }
        // Sorting keeps the output stable whatever order the set iterates in.
        val value = selection.packages.sorted().joinToString(", ")
        val lines = cleanProfile.replace("\r\n", "\n").replace("\r", "\n").split("\n").toMutableList()
        val interfaceIndex = lines.indexOfFirst { it.trim().equals("[Interface]", ignoreCase = true) }
        if (interfaceIndex < 0) return cleanProfile

        var insertAt = interfaceIndex + 1
        // Walks to the next section header or the end, so the rule lands last in the Interface
        // block: with [Interface] at 0, two keys and [Peer] at 3, it goes in at 3.
        while (insertAt < lines.size && !lines[insertAt].trim().startsWith("[")) {
            insertAt++
        }
        lines.add(insertAt, "$key = $value")
        return lines.joinToString("\n").trim() + "\n"
    }

    private fun removeWireGuardAppRules(profile: String): String {
        return profile
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .lines()
            .filterNot { line ->
                val trimmed = line.trimStart()
                // This is a case-insensitive prefix match after leading spaces, so such lines are
                // dropped from every section.
                trimmed.startsWith("IncludedApplications", ignoreCase = true) ||
                    trimmed.startsWith("ExcludedApplications", ignoreCase = true)
            }
            .joinToString("\n")
            .trim() + "\n"
    }
}
