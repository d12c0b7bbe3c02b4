/*
 * Holds the views of one native ad row and binds a UnifiedNativeAd into them. Construction
 * registers each asset view with the UnifiedNativeAdView and marks the expandable section as
 * collapsed in the row's tag, which the expand button then toggles. The companion bind fills every
 * asset, hides those the ad lacks, and registers the ad with the view last.
 */
package com.daltano.watercat.adapter

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.utils.MDUtil
import com.daltano.watercat.R
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import net.cachapa.expandablelayout.ExpandableLayout
import java.util.Locale

class NativeAdViewHolder(view: View) : RecyclerView.ViewHolder(view) {

  /**
   * Registering these views tells the ads SDK which child shows which asset; bind later casts them
   * to Button, TextView, ImageView and RatingBar, so the layout must use those types.
   */
  val adView = view.findViewById<UnifiedNativeAdView>(R.id.ad_view).apply {
    mediaView = findViewById(R.id.ad_media)
    headlineView = findViewById(R.id.ad_headline)
    bodyView = findViewById(R.id.ad_body)
    callToActionView = findViewById(R.id.ad_call_to_action)
    iconView = findViewById(R.id.ad_icon)
    priceView = findViewById(R.id.ad_price)
    starRatingView = findViewById(R.id.ad_stars)
    storeView = findViewById(R.id.ad_store)
    advertiserView = findViewById(R.id.ad_advertiser)
  }

  /**
   * Numeric rating text beside the star bar; it is not one of the SDK asset slots, so bind reaches
   * it through the holder.
   */
  val ratingView = adView.findViewById<TextView>(R.id.ad_rating)

  val attributionView = adView.findViewById<View>(R.id.ad_attribution)

  private val expandableLayout = adView.findViewById<ExpandableLayout>(R.id.expandable_layout).apply {
    setInterpolator(FastOutSlowInInterpolator())
    // Resolve the theme's window background color
    setBackgroundColor(MDUtil.resolveColor(view.context, null, android.R.attr.windowBackground))
  }

  private val checkIcon = adView.findViewById<ImageView>(R.id.image_checked)

  /**
   * Set on each bind by the adapter; while false, the expand button can only collapse.
   */
  var allowExpand = true

  init {
    // The tag stores whether the section is expanded, and seeding it with false lets
    // toggleExpansion cast it to Boolean on the first tap.
    itemView.tag = false
    itemView.findViewById<View>(R.id.btn_expand).setOnClickListener { toggleExpansion() }
  }

  /**
   * Expands and shows the "less" icon only when expansion is allowed and the section is collapsed;
   * every other case collapses and resets the tag, so disabling expansion closes an open section
   * on the next tap.
   */
  private fun toggleExpansion() {
    val isExpanded = itemView.tag as Boolean
    if (allowExpand && !isExpanded) {
      checkIcon.setImageResource(R.drawable.baseline_expand_less_24)
      expandableLayout.expand()
      itemView.tag = true
    } else {
      checkIcon.setImageResource(R.drawable.baseline_expand_more_24)
      expandableLayout.collapse()
      itemView.tag = false
    }
  }

  companion object NativeAdBinder {

    /**
     * Populates a [UnifiedNativeAdView] object with data from a given
     * [UnifiedNativeAd].
     *
     * @param nativeAd the object containing the ad's assets
     * @param adView the view to be populated
     */
    fun bind(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView, holder: NativeAdViewHolder) {
      (adView.callToActionView as Button).text = nativeAd.callToAction
      (adView.headlineView as TextView).text = nativeAd.headline
      (adView.bodyView as TextView).apply {
        text = nativeAd.body
        isSelected = true // make it able to marquee
      }

      val icon = nativeAd.icon
      if (icon == null) {
        // Missing assets are made INVISIBLE rather than GONE so the row keeps its layout; only the
        // rating views below use GONE.
        adView.iconView.visibility = View.INVISIBLE
      } else {
        (adView.iconView as ImageView).apply {
          setImageDrawable(icon.drawable)
          visibility = View.VISIBLE
        }
      }

      val price = nativeAd.price
      if (price.isNullOrEmpty()) {
        adView.priceView.visibility = View.INVISIBLE
      } else {
        (adView.priceView as TextView).apply {
          text = nativeAd.price
          visibility = View.VISIBLE
        }
      }

      val store = nativeAd.store
      if (store.isNullOrEmpty()) {
        adView.storeView.visibility = View.INVISIBLE
      } else {
        (adView.storeView as TextView).apply {
          text = nativeAd.store
          visibility = View.VISIBLE
        }
      }

      // The star bar and its numeric label follow the same null check, so they always appear or
      // disappear together.
      if (nativeAd.starRating == null) {
        adView.starRatingView.visibility = View.GONE
        holder.ratingView.visibility = View.GONE
      } else {
        (adView.starRatingView as RatingBar).apply {
          rating = nativeAd.starRating.toFloat()
          visibility = View.VISIBLE
        }
        holder.ratingView.apply {
          // Locale.US fixes the decimal point and one digit is kept, so a rating of 3.46 reads
          // "3.5".
          text = String.format(Locale.US, "%.1f", nativeAd.starRating.toFloat())
          visibility = View.VISIBLE
        }
      }

      val advertiser = nativeAd.advertiser
      if (advertiser.isNullOrEmpty()) {
        adView.advertiserView.visibility = View.INVISIBLE
      } else {
        (adView.advertiserView as TextView).apply {
          text = nativeAd.advertiser
          visibility = View.VISIBLE
        }
      }

      // This method tells the Google Mobile Ads SDK that you have finished populating your
      // native ad view with this native ad.
      adView.setNativeAd(nativeAd)
    }
  }
}
