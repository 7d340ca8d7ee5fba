/*
 * Provides the normal, non-incognito browser window by filling in BrowserActivity's hooks. It
 * applies the user's cookie preference, saves open tabs on pause, records history and handles new
 * intents. An intent with the panic trigger action wipes data instead of being handled as usual.
 * Exiting may first show a rate-us dialog gated by the showRate preference. Ctrl+Shift+P opens an
 * incognito window.
 */
package xx.browser.meqqybrowser

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.KeyEvent
import android.view.Menu
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.widget.Button

import androidx.appcompat.app.AlertDialog

import io.reactivex.Completable

import xx.browser.meqqybrowser.browser.activity.BrowserActivity

class MainActivity : BrowserActivity() {

    override fun updateCookiePreference(): Completable {
        // Nothing runs until the Completable is subscribed; the preference is read at that moment,
        // not when this method is called.
        return Completable.fromAction {
            CookieManager.getInstance().setAcceptCookie(userPreferences.cookiesEnabled)
            // Before Lollipop, CookieSyncManager has to exist before cookies sync.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.createInstance(this)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onNewIntent(intent: Intent) {
        // A panic intent runs panicClean and skips both handleNewIntent and super.onNewIntent.
        when {
            "info.guardianproject.panic.action.TRIGGER" == intent.action -> panicClean()
            else -> {
                handleNewIntent(intent)
                super.onNewIntent(intent)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Saving on every pause lets the tabs survive if the process is killed while in the
        // background.
        saveOpenTabs()
    }

    override fun updateHistory(title: String?, url: String) {
        addItemToHistory(title, url)
    }

    override fun closeActivity() = closeDrawers {
        // A showRate of 0 means the dialog is still due. No and Rate set it to 1 so it never shows
        // again, while Later leaves it at 0 so it returns on the next exit.
        if (userPreferences.showRate == 0) {
            val view = layoutInflater.inflate(R.layout.dialog_rate_us, null)
            val dialog = AlertDialog.Builder(this)
                .setView(view)
                .show()

            view.findViewById<Button>(R.id.btNo).setOnClickListener {
                userPreferences.showRate = 1
                dialog.dismiss()
                performExitCleanUp()
                // Sends the task to the background instead of finishing, so the browser activity
                // stays alive.
                moveTaskToBack(true)
            }

            view.findViewById<Button>(R.id.btLater).setOnClickListener {
                dialog.dismiss()
                performExitCleanUp()
                moveTaskToBack(true)
            }

            view.findViewById<Button>(R.id.btRate).setOnClickListener {
                userPreferences.showRate = 1
                goToPlaystore()
                dialog.dismiss()
                performExitCleanUp()
                moveTaskToBack(true)
            }
        } else {
            performExitCleanUp()
            moveTaskToBack(true)
        }
    }

    override fun isIncognito(): Boolean = false

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Ctrl+Shift+P opens an incognito window
        if (event.action == KeyEvent.ACTION_DOWN
            && event.isCtrlPressed
            && event.keyCode == KeyEvent.KEYCODE_P
            && event.isShiftPressed
        ) {
            // Only a key-down with both Ctrl and Shift held and the P key matches; Ctrl+P alone
            // falls through to super.
            startActivity(IncognitoActivity.createIntent(this))
            overridePendingTransition(R.anim.slide_up_in, R.anim.fade_out_scale)
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    internal fun goToPlaystore() {
        val uri = Uri.parse("market://details?id=" + packageName)
        val goToMarket = Intent(Intent.ACTION_VIEW, uri)
        // NO_HISTORY keeps the store page out of the back stack, and the other two flags open it
        // as a separate task and document.
        goToMarket.addFlags(
            Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK or
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT
        )
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            // Used when no installed app handles the market scheme; the same package page opens in
            // a web browser instead.
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)
                )
            )
        }
    }

}
