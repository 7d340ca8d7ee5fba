/*
 * These are Robolectric tests that drive the app's activities and check the results. One launches
 * the app, renders a screenshot and prints the visible texts. One feeds the ad stub's inventory to
 * the splash screen and reads back its asset views. Others check restored tabs, history, the panic
 * wipe, back navigation, the rating prompt and the private window's cookie handling.
 */
package xx.browser.meqqybrowser

import android.app.Activity
import android.content.Intent
import android.graphics.*
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.*
import android.webkit.*
import android.widget.*
import androidx.appcompat.view.menu.MenuBuilder
import com.google.android.gms.ads.*
import com.google.android.gms.ads.formats.*
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /** The start: launches the app, draws it to target/screen.png and prints its texts. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun start() {
        val launch = RuntimeEnvironment.getApplication().packageManager.getLaunchIntentForPackage("xx.browser.meqqybrowser")!!
        // The launcher class is found through the manifest's launch intent, so the test follows
        // whatever activity is declared there.
        val launcher = Class.forName(launch.component!!.className).asSubclass(Activity::class.java)
        val window = Robolectric.buildActivity(launcher, launch).setup().get().window.decorView
        // This runs posted tasks, such as the ad stub's delivery, before the view is drawn.
        ShadowLooper.idleMainLooper()
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        printTexts(window)
    }

    private fun printTexts(view: View) {
        // Only shown text views print, in depth-first order.
        if (view is TextView && view.isShown) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    private fun splash(vararg ads: UnifiedNativeAd): Activity {
        // The shared inventory is reset so each splash gets exactly these ads. Passing none makes
        // the stub report no fill.
        AdLoader.inventory.apply { clear(); addAll(ads) }
        return Robolectric.setupActivity(IntersSplashScreenActivity::class.java).also { ShadowLooper.idleMainLooper() }
    }

    /** What each asset view shows, else its visibility. */
    private fun Activity.assets() = intArrayOf(R.id.ad_headline, R.id.ad_body, R.id.ad_call_to_action, R.id.ad_price,
        R.id.ad_store, R.id.ad_advertiser, R.id.ad_icon, R.id.ad_stars, R.id.progressBar, R.id.ad_media, R.id.ad_view).map {
        findViewById<View>(it).run {
            when {
                // The visibility check comes first, so a hidden view yields its visibility
                // constant instead of its content. Any other visible view type reaches the cast,
                // so the progress bar must be hidden here.
                visibility != View.VISIBLE -> visibility
                this is TextView -> "$text"
                this is ImageView -> drawable
                this is RatingBar -> rating
                this is MediaView -> content
                else -> (this as UnifiedNativeAdView).ad
            }
        }
    }

    // The stub builds video options muted by default, so the false here shows that the app unmutes
    // them. With a full ad, rating 4.5 shows as 4.5f and the progress bar is gone. With a bare ad,
    // price, store, advertiser, icon and stars turn invisible. With no fill, the texts are empty
    // and the icon and media are null.
    @Test
    fun splashFillsWhatTheAdHasAndOnlyCloseLeaves() {
        val icon = ColorDrawable()
        val media = MediaContent()
        val ad = UnifiedNativeAd("Head", "Body", "Go", media, UnifiedNativeAd.Image(icon), "Free", "Store", 4.5, "Maker")
        val full = splash(ad)
        val asked = AdLoader.lastBuilt!!.builder
        assertEquals(listOf(full.getString(R.string.native_ad_unit_id), false), listOf(asked.adUnitId, asked.options!!.videoOptions!!.startMuted))
        assertEquals(listOf("Head", "Body", "Go", "Free", "Store", "Maker", icon, 4.5f, View.GONE, media, ad), full.assets())
        val bare = splash(UnifiedNativeAd("Head", "Body", "Go", media)).assets()
        assertEquals(listOf("Head", "Body", "Go") + List(5) { View.INVISIBLE }, bare.take(8))
        val none = splash()
        assertEquals(List(6) { "" } + listOf(null, 0f, View.GONE, null, null), none.assets())
        none.onBackPressed()
        // Back on the splash screen must not finish it; only the close button leaves.
        assertFalse(none.isFinishing)
        full.findViewById<Button>(R.id.btn_close).performClick()
        // Closing destroys the ad view, whose stub then holds a null ad.
        assertEquals(listOf(null, MainActivity::class.java.name, true), listOf(full.assets().last(),
            shadowOf(full).nextStartedActivity.component!!.className, full.isFinishing))
    }

    private val a = "https://a.example/"
    private val b = "https://b.example/"
    private val cookies get() = CookieManager.getInstance()

    // A null URL gives an intent with no data, so no tab opens from it.
    private fun view(url: String?) = Intent(Intent.ACTION_VIEW, url?.let(Uri::parse))

    private fun open(url: String? = a) = Robolectric.buildActivity(MainActivity::class.java, view(url)).setup()

    // The URL passed is always a, whatever the tab loaded.
    private fun WebView.finish() = shadowOf(this).webViewClient.onPageFinished(this, a)

    // group_concat yields null when no row has a non-null value.
    private fun history(browser: Activity) = browser.openOrCreateDatabase("history", 0, null)
        .compileStatement("SELECT group_concat(url || ' ' || title) FROM history").simpleQueryForString()

    @Test
    fun tabsComeBackAfterAPauseAndVisitsStayInHistoryUntilAPanic() {
        val controller = open().newIntent(view(b)).pause()
        val main = controller.get()
        assertSame(main.tabs[1], main.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
        assertEquals(listOf(a, b), open(null).get().tabs.map { it.url })
        main.tabs[0].finish()
        main.tabs[0].loadUrl(b) // its title is now b
        main.tabs[0].finish()
        assertEquals("$a $b", history(main))
        cookies.setCookie(a, "k=v")
        controller.newIntent(Intent("info.guardianproject.panic.action.TRIGGER", Uri.parse(b)))
        // The panic intent's URL opens no tab, and the saved tabs are gone too.
        assertEquals(emptyList<Any>(), main.tabs + open(null).get().tabs)
        // This is null only if both history and the cookie are empty.
        assertNull(history(main) ?: cookies.getCookie(a))
    }

    private fun back(showRate: Int, button: Int = 0) = with(open().get()) {
        userPreferences.showRate = showRate
        onBackPressed()
        if (button != 0) ShadowDialog.getLatestDialog().findViewById<Button>(button).performClick()
        // Every back-out must clear the tab's cache and move the task back, with no dialog left
        // showing.
        assertTrue(shadowOf(tabs[0]).wasClearCacheCalled() && shadowOf(this).isTaskMovedToBack)
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
        userPreferences.showRate
    }

    // Ctrl+Shift+P opens the private window. showRate starts at 0: No sets it to 1, Later to 0,
    // Rate to 1, and at 1 no prompt appears. Once checkActivities makes unresolvable intents
    // throw, Rate opens an http link.
    @Test
    fun menuCtrlShiftPAndBackWhichGoesBackThenAsksForARating() {
        val main = open().get()
        assertTrue(main.onCreateOptionsMenu(MenuBuilder(main)))
        assertTrue(main.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_P, 0, KeyEvent.META_CTRL_ON or KeyEvent.META_SHIFT_ON)))
        assertEquals(IncognitoActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        shadowOf(main.tabs[0]).setCanGoBack(true)
        main.onBackPressed()
        assertEquals(1, shadowOf(main.tabs[0]).goBackInvocations)
        assertEquals(listOf(1, 0, 1, 1), listOf(back(0, R.id.btNo), back(0, R.id.btLater), back(0, R.id.btRate), back(1)))
        assertEquals("market://details?id=xx.browser.meqqybrowser", shadowOf(main).nextStartedActivity.dataString)
        shadowOf(main.application).checkActivities(true)
        back(0, R.id.btRate)
        assertEquals("http", shadowOf(main).nextStartedActivity.data!!.scheme)
    }

    // commit writes synchronously before the private window resumes and applies it. Its empty
    // history hook leaves no database, and back clears the cookie.
    @Test
    fun privateWindowStartsBareKeepsNoHistoryAndDropsCookiesOnBack() {
        val main = open().pause().get()
        assertTrue(cookies.acceptCookie())
        main.getSharedPreferences("settings", 0).edit().putBoolean("cookies", false).commit()
        val private = Robolectric.buildActivity(IncognitoActivity::class.java, view(b)).setup().get()
        private.tabs.single().finish()
        cookies.setCookie(a, "k=v")
        private.onBackPressed()
        assertFalse("history" in private.databaseList())
        assertNull(cookies.getCookie(a))
        assertFalse(cookies.acceptCookie())
        assertTrue(private.isFinishing)
    }
}
