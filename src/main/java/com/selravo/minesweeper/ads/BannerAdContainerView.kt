/*
 * Layout that inflates the banner layout into itself, then hosts a loaded ad banner in its frame
 * container next to a remove-ads button. Nothing loads until setup is called, which sets the
 * configured flag, wires the button and requests the banner. After that, onResume reloads only if
 * the view is visible, configured and its container is still empty. Loading goes through
 * AdsEngine, which can deliver the view later.
 */
package com.selravo.minesweeper.ads

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.constraintlayout.widget.ConstraintLayout
import com.selravo.minesweeper.R

class BannerAdContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.banner_ad_layout, this, true)
    }

    private var isConfigured = false

    private lateinit var bannerContainer: FrameLayout
    private lateinit var removeAdButton: View

    override fun onFinishInflate() {
        super.onFinishInflate()
        bannerContainer = findViewById(R.id.ad_container)
        removeAdButton = findViewById(R.id.remove_ad_button)
        invalidateBannerPosition()
    }

    fun setup(removeAdClickListener: OnClickListener) {
        isConfigured = true
        removeAdButton.setOnClickListener(removeAdClickListener)
        loadBanner()
    }

    fun onResume() {
        if (visibility != View.VISIBLE) {
            return
        }
        if (isConfigured) {
            if (bannerContainer.childCount <= 0) {
                loadBanner()
            }
        }
    }

    private fun invalidateBannerPosition() {
        val bannerWidth = resources.getDimensionPixelSize(R.dimen.banner_ad_width)
        val buttonWidth = resources.getDimensionPixelSize(R.dimen.remove_banner_ad_button_width)
        // Pin the banner to the start edge when half the banner is wider than the space between
        // the screen centre and the button. For example, on a 1080 px display with a 120 px
        // button, 540 - 120 = 420, and a 900 px banner gives 450 > 420, so the bias becomes 0.
        if (bannerWidth / 2 > displaySize.x / 2 - buttonWidth) {
            (bannerContainer.layoutParams as ConstraintLayout.LayoutParams)
                .apply { horizontalBias = 0f }
                .also { bannerContainer.layoutParams = it }
        }
    }

    private val displaySize: Point
        get() {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val outPoint = Point()
            display.getRealSize(outPoint)
            return outPoint
        }

    private fun loadBanner() {
        if (!AdsEngine.canShowAds(context)) {
            return
        }
        AdsEngine.loadBanner { bannerView ->
            bannerView.parent?.let { it as? ViewGroup }?.removeView(bannerView)
            bannerContainer.removeAllViews()
            bannerContainer.addView(bannerView)
            AdsEngine.showBanner()
        }
    }
}
