/*
 * Holds the view for one native ad row in a RecyclerView list. At construction it finds the ad
 * container inside the row and tells it which child view shows each ad asset, so a caller can
 * later fill those views and bind an ad through getAdView.
 */
package com.jalletix.copymyapps;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;

public class AdViewHolder extends RecyclerView.ViewHolder {

    private UnifiedNativeAdView adView;
    public UnifiedNativeAdView getAdView() {
        return adView;
    }

    public AdViewHolder(View view) {
        super(view);
        // The row layout must contain R.id.ad_view. Every asset id below is looked up inside that
        // container, not the whole row, and a missing id registers null for that asset.
        adView = view.findViewById(R.id.ad_view);

        // Register the view used for each individual asset.
        adView.setMediaView(adView.findViewById(R.id.ad_media));
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
    }
}
