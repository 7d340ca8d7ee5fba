/*
 * A base browser activity that keeps its open pages as WebView tabs. Each page-finished event goes
 * to the subclass's updateHistory hook. Unless the window is incognito, onCreate restores tabs
 * from the "tabs" preferences and saveOpenTabs writes them back. An intent's data URL always opens
 * a new tab, which becomes the visible one. Back navigates the newest tab, or hands off to
 * closeActivity. Exit cleanup and the panic wipe clear caches, cookies, history and saved tabs.
 */
package xx.browser.meqqybrowser.browser.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import io.reactivex.Completable

import xx.browser.meqqybrowser.preference.UserPreferences

abstract class BrowserActivity : AppCompatActivity() {
    /**
     * The newest tab is last, and both back handling and the visible content view follow it.
     */
    val tabs = mutableListOf<WebView>()
    val userPreferences by lazy { UserPreferences(this) }
    private val savedTabs by lazy { getSharedPreferences("tabs", MODE_PRIVATE) }
    /**
     * This is lazy, so the database file and table appear only on the first history write or panic
     * wipe.
     */
    private val history by lazy {
        openOrCreateDatabase("history", MODE_PRIVATE, null).apply {
            execSQL("CREATE TABLE IF NOT EXISTS history (url TEXT PRIMARY KEY, title TEXT, time INTEGER)")
        }
    }

    abstract fun isIncognito(): Boolean
    abstract fun updateCookiePreference(): Completable
    abstract fun updateHistory(title: String?, url: String)
    abstract fun closeActivity()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!isIncognito()) {
            // URLs are stored newline-joined. An absent key gives "", whose single empty line is
            // filtered out, so no tab opens.
            savedTabs.getString("urls", "")!!.lines().filter { it.isNotEmpty() }.forEach(::newTab)
        }
        // This runs after the restore, so the intent's tab is added last and ends up shown.
        handleNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        updateCookiePreference().subscribe()
    }

    fun handleNewIntent(intent: Intent) {
        intent.dataString?.let(::newTab)
    }

    private fun newTab(url: String) {
        val tab = WebView(this)
        tab.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) = updateHistory(view.title, url)
        }
        tab.loadUrl(url)
        tabs.add(tab)
        // Each new tab replaces the whole content view, so only the most recently opened tab is
        // visible.
        setContentView(tab)
    }

    /**
     * The url is the primary key, so a revisit replaces the old title and time rather than adding
     * a row.
     */
    fun addItemToHistory(title: String?, url: String) =
        history.execSQL("INSERT OR REPLACE INTO history VALUES (?, ?, ?)", arrayOf<Any?>(url, title, System.currentTimeMillis()))

    /**
     * Tabs that have no URL yet are dropped.
     */
    fun saveOpenTabs() = savedTabs.edit().putString("urls", tabs.mapNotNull { it.url }.joinToString("\n")).apply()

    override fun onBackPressed() {
        if (tabs.lastOrNull()?.canGoBack() == true) tabs.last().goBack() else closeActivity()
    }

    // This window has no drawers.
    fun closeDrawers(action: () -> Unit) = action()

    fun performExitCleanUp() {
        // The true flag also clears cached disk files. Cookies are cleared only in incognito.
        tabs.forEach { it.clearCache(true) }
        if (isIncognito()) CookieManager.getInstance().removeAllCookies(null)
    }

    fun panicClean() {
        // The content is swapped to a blank view before the tabs are destroyed. It then wipes
        // history rows, saved tabs and cookies in either mode.
        setContentView(View(this))
        tabs.forEach(WebView::destroy)
        tabs.clear()
        history.execSQL("DELETE FROM history")
        savedTabs.edit().clear().apply()
        CookieManager.getInstance().removeAllCookies(null)
    }
}
