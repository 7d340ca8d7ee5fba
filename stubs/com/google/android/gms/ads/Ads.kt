// A plain stand-in for the Google Mobile Ads SDK: it serves the ads that tests put in its inventory.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd

open class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
}

class AdRequest {
    class Builder { fun build() = AdRequest() }
}

class MediaContent

class VideoOptions(val startMuted: Boolean) {
    class Builder {
        private var startMuted = true
        fun setStartMuted(muted: Boolean) = apply { startMuted = muted }
        fun build() = VideoOptions(startMuted)
    }
}

class AdLoader(val builder: Builder) {
    /**
     * This ignores the request and serves the next ad from the static inventory on the main
     * looper. The real SDK fetches ads from the network.
     */
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            val ad = inventory.removeFirstOrNull()
            if (ad == null) {
                builder.adListener?.onAdFailedToLoad(3) // no fill
            } else {
                builder.onAd?.invoke(ad)
                builder.adListener?.onAdLoaded()
            }
        }
    }

    class Builder(context: Context, val adUnitId: String) {
        var onAd: ((UnifiedNativeAd) -> Unit)? = null
        var adListener: AdListener? = null
        var options: NativeAdOptions? = null
        fun forUnifiedNativeAd(listener: (UnifiedNativeAd) -> Unit) = apply { onAd = listener }
        fun withAdListener(listener: AdListener) = apply { adListener = listener }
        fun withNativeAdOptions(nativeAdOptions: NativeAdOptions) = apply { options = nativeAdOptions }
        fun build() = AdLoader(this).also { lastBuilt = it }
    }

    companion object {
        val inventory = mutableListOf<UnifiedNativeAd>()
        var lastBuilt: AdLoader? = null
    }
}
