/*
 * Shows or hides one myTarget banner inside a host container, and keeps at most one ad view in a
 * process-wide field. With show false, bind destroys the ad and hides the host. With show true, it
 * makes the host visible and, only when no ad exists yet, creates, configures and starts loading a
 * new one. The listener attaches the banner when it loads, or reveals the placeholder when no ad
 * arrives. release detaches and destroys the view, then clears the field.
 */
package ru.valtavel.app

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.my.target.ads.MyTargetView
import com.my.target.common.models.IAdLoadingError

/**
 * Баннер myTarget с одним слотом; заглушка adsPlaceholder показывается, если реклама не загрузилась.
 */
object AdsController {

    private const val MY_TARGET_SLOT_ID = 2063696

    private var adView: MyTargetView? = null

    fun bind(host: ViewGroup, show: Boolean) {
        if (!show) {
            release()
            host.visibility = View.GONE
            return
        }
        host.visibility = View.VISIBLE
        // An ad already exists, so a repeat call leaves it as is and does not create a second
        // banner.
        if (adView != null) {
            return
        }
        val placeholder = host.findViewById<View>(R.id.adsPlaceholder)
        placeholder?.visibility = View.GONE

        val view = MyTargetView(host.context)
        view.setSlotId(MY_TARGET_SLOT_ID)
        view.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        view.setListener(object : MyTargetView.MyTargetViewListener {
            override fun onLoad(ad: MyTargetView) {
                // Callbacks from a view that was released or replaced are ignored, because adView
                // no longer points to it.
                if (adView !== ad) return
                // The parent check stops the banner from being added twice if onLoad fires again.
                if (ad.parent == null) {
                    host.addView(ad)
                }
            }

            override fun onNoAd(reason: IAdLoadingError, ad: MyTargetView) {
                host.findViewById<View>(R.id.adsPlaceholder)?.visibility = View.VISIBLE
            }

            override fun onClick(ad: MyTargetView) {}

            override fun onShow(ad: MyTargetView) {}
        })
        // adView is set before load(), so the identity check in onLoad passes for this view.
        adView = view
        view.load()
    }

    fun release() {
        try {
            // Any exception from removing or destroying the view is swallowed, so adView is still
            // cleared below.
            adView?.let { (it.parent as? ViewGroup)?.removeView(it) }
            adView?.destroy()
        } catch (_: Exception) {
        }
        adView = null
    }
}
