/*
 * A private browser window: it restores no saved tabs and records no history. It applies the
 * cookie setting on each resume. On close it clears tab caches and all cookies, then finishes.
 */
package xx.browser.meqqybrowser

import android.content.Context
import android.content.Intent
import android.webkit.CookieManager

import io.reactivex.Completable

import xx.browser.meqqybrowser.browser.activity.BrowserActivity

class IncognitoActivity : BrowserActivity() {

    override fun updateCookiePreference(): Completable =
        Completable.fromAction { CookieManager.getInstance().setAcceptCookie(userPreferences.cookiesEnabled) }

    override fun isIncognito(): Boolean = true

    /**
     * This is empty, so the lazy history database is never opened in this window and no history
     * file is created.
     */
    override fun updateHistory(title: String?, url: String) {}

    override fun closeActivity() = closeDrawers {
        performExitCleanUp()
        finish()
    }

    companion object {
        fun createIntent(context: Context) = Intent(context, IncognitoActivity::class.java)
    }
}
