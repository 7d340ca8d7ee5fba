/*
 * Reads and writes settings in the private "settings" preferences. When unset, showRate reads 0
 * and cookies read as enabled.
 */
package xx.browser.meqqybrowser.preference

import android.content.Context

class UserPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var showRate: Int
        get() = preferences.getInt("showRate", 0)
        set(value) = preferences.edit().putInt("showRate", value).apply()

    val cookiesEnabled: Boolean
        get() = preferences.getBoolean("cookies", true)
}
