/*
 * Shows a full-screen native ad before the main browser screen and then hands over to
 * MainActivity. onCreate inflates the layout, registers the ad's asset views on the
 * UnifiedNativeAdView, and starts an ad request. When an ad arrives, the load callback copies each
 * asset into its view and hides the views whose asset is missing. The listener hides the progress
 * bar whether the load succeeds or fails. The shared adView is bound first, then filled, then
 * destroyed, so initNativeAds must run before loadNativeAds.
 */
package xx.browser.meqqybrowser

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAdView

class IntersSplashScreenActivity : AppCompatActivity() {
    /**
     * Set by initNativeAds and read by the load callback, the close button and onDestroy; it stays
     * null until onCreate binds it.
     */
    private var adView: UnifiedNativeAdView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inters_native)
        // Must come before loadNativeAds, because the callback writes into the views registered
        // here and every ?. chain would silently do nothing without them.
        initNativeAds()
        loadNativeAds()

        // Destroys the ad before navigating; if anything throws, the stack trace is printed and
        // this screen stays open.
        findViewById<Button>(R.id.btn_close).setOnClickListener {
            try {
                adView?.destroy()
                startActivity(
                    Intent(
                        applicationContext,
                        MainActivity::class.java
                    )
                )
                // Removes the splash from the back stack, so Back in MainActivity does not return
                // to the ad.
                finish()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun initNativeAds() {
        // These casts are not in a try block, so a layout whose views have other types makes
        // onCreate throw a ClassCastException.
        adView = findViewById<View>(R.id.ad_view) as UnifiedNativeAdView
        adView?.mediaView = adView?.findViewById<View>(R.id.ad_media) as MediaView
        adView?.headlineView = adView?.findViewById(R.id.ad_headline)
        adView?.bodyView = adView?.findViewById(R.id.ad_body)
        adView?.callToActionView = adView?.findViewById(R.id.ad_call_to_action)
        adView?.iconView = adView?.findViewById(R.id.ad_icon)
        adView?.priceView = adView?.findViewById(R.id.ad_price)
        adView?.starRatingView = adView?.findViewById(R.id.ad_stars)
        adView?.storeView = adView?.findViewById(R.id.ad_store)
        adView?.advertiserView = adView?.findViewById(R.id.ad_advertiser)
    }

    private fun loadNativeAds() {
        try {
            // Video ads start with sound on.
            val videoOptions = VideoOptions.Builder().setStartMuted(false).build()
            val adOptions = NativeAdOptions.Builder().setVideoOptions(videoOptions).build()
            val adLoaderBuilder = AdLoader.Builder(this, getString(R.string.native_ad_unit_id))
            // The text assets use as? casts, so a registered view of an unexpected type is skipped
            // rather than crashing.
            adLoaderBuilder.forUnifiedNativeAd { unifiedNativeAd ->
                (this.adView?.headlineView as? TextView)?.text =
                    unifiedNativeAd.headline

                (this.adView?.bodyView as? TextView)?.text =
                    unifiedNativeAd.body

                (this.adView?.callToActionView as? Button)?.text =
                    unifiedNativeAd.callToAction
                this.adView?.mediaView?.setMediaContent(unifiedNativeAd.mediaContent)

                val icon = unifiedNativeAd.icon
                // INVISIBLE rather than GONE keeps the slot's space, so the layout does not shift
                // between ads that have an asset and ads that lack it.
                if (icon == null) {
                    this.adView?.iconView?.visibility = View.INVISIBLE
                } else {
                    (this.adView?.iconView as? ImageView)?.setImageDrawable(
                        icon.drawable
                    )
                    this.adView?.iconView?.visibility = View.VISIBLE
                }

                if (unifiedNativeAd.price == null) {
                    this.adView?.priceView?.visibility = View.INVISIBLE
                } else {
                    this.adView?.priceView?.visibility = View.VISIBLE
                    (this.adView?.priceView as? TextView)?.text = unifiedNativeAd.price
                }

                if (unifiedNativeAd.store == null) {
                    this.adView?.storeView?.visibility = View.INVISIBLE
                } else {
                    this.adView?.storeView?.visibility = View.VISIBLE
                    (this.adView?.storeView as? TextView)?.text = unifiedNativeAd.store
                }

                // The rating is converted to the RatingBar's float, so 4.5 becomes 4.5f; the !!
                // holds because of the null check just above.
                if (unifiedNativeAd.starRating == null) {
                    this.adView?.starRatingView?.visibility = View.INVISIBLE
                } else {
                    (this.adView?.starRatingView as? RatingBar)?.rating = unifiedNativeAd.starRating!!.toFloat()
                    this.adView?.starRatingView?.visibility = View.VISIBLE
                }

                if (unifiedNativeAd.advertiser == null) {
                    this.adView?.advertiserView?.visibility = View.INVISIBLE
                } else {
                    (this.adView?.advertiserView as? TextView)?.text = unifiedNativeAd.advertiser
                    this.adView?.advertiserView?.visibility = View.VISIBLE
                }

                // Called after every view is filled, so the view is bound to the ad with its final
                // content.
                this.adView?.setNativeAd(unifiedNativeAd)
            }
            // Both outcomes hide the spinner so it does not spin forever; the failure errorCode is
            // ignored and the empty ad views stay visible.
            val adLoader = adLoaderBuilder.withAdListener(object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    super.onAdFailedToLoad(errorCode)
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                }
            }).withNativeAdOptions(adOptions).build()

            // An exception while building or requesting is only printed, and the progress bar then
            // stays visible.
            adLoader.loadAd(AdRequest.Builder().build())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Back presses are discarded.
     */
    override fun onBackPressed() {}

    override fun onDestroy() {
        // Releases the ad before the activity is torn down.
        adView?.destroy()
        super.onDestroy()
    }
}
