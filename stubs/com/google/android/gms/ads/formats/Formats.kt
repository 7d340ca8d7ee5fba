// A plain stand-in for the native ad formats of the Google Mobile Ads SDK.
package com.google.android.gms.ads.formats

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.VideoOptions

class NativeAdOptions(val videoOptions: VideoOptions?) {
    class Builder {
        private var videoOptions: VideoOptions? = null
        fun setVideoOptions(options: VideoOptions) = apply { videoOptions = options }
        fun build() = NativeAdOptions(videoOptions)
    }
}

class UnifiedNativeAd(
    val headline: String?, val body: String?, val callToAction: String?, val mediaContent: MediaContent?,
    val icon: Image? = null, val price: String? = null, val store: String? = null,
    val starRating: Double? = null, val advertiser: String? = null
) {
    class Image(val drawable: Drawable?)
}

class MediaView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var content: MediaContent? = null
    fun setMediaContent(mediaContent: MediaContent?) { content = mediaContent }
}

class UnifiedNativeAdView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var mediaView: MediaView? = null
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var priceView: View? = null
    var starRatingView: View? = null
    var storeView: View? = null
    var advertiserView: View? = null
    var ad: UnifiedNativeAd? = null
    /**
     * This only stores the ad. The real view also registers its asset views for impression and
     * click tracking.
     */
    fun setNativeAd(nativeAd: UnifiedNativeAd) { ad = nativeAd }
    fun destroy() { ad = null }
}
