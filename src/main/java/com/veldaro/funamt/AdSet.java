/*
 * Shows AdMob ads only when settings read from GlobParams allow it. A full-screen request shows an
 * interstitial as soon as it loads. Any other mode puts one smart banner into the given container.
 * Devices below API level 9 get no ad.
 */
package com.veldaro.funamt;

import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.widget.LinearLayout;

import com.veldaro.moody.calls.GlobParams;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdSet {
	/**
	 * The values of ad_mode; any other value passes only the master check and then takes the
	 * banner branch.
	 */
	public static int FULL_SCREEN_AD = 1, BANNER_AD=2;
	
	public static void adSet(Activity c,LinearLayout adView,int ad_mode){
		// The master flag and the flag for the chosen mode must both be "Y". With the master set
		// to "Y", the banner flag set to "N" and BANNER_AD requested, the method returns here.
		if(!GlobParams.getStringData(GlobParams.ADMOB_AD_ENABLED).equals("Y")||(
			(ad_mode==BANNER_AD && !GlobParams.getStringData(GlobParams.ADMOB_BANNER_AD_ENABLED).equals("Y")) ||
			(ad_mode==FULL_SCREEN_AD && !GlobParams.getStringData(GlobParams.ADMOB_FULL_SCREEN_AD_ENABLED).equals("Y"))
			))
			return;
		
		// The value stored as the publish id is used as the banner's ad unit id.
		final String banner_ad_unit_id = GlobParams.getStringData(GlobParams.ADMOB_AD_PUBLISH_ID),
					full_screen_ad_unit_id = GlobParams.getStringData(GlobParams.ADMOB_FULL_SCREEN_AD_UNIT_ID);
		
		if(ad_mode==FULL_SCREEN_AD){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
				final InterstitialAd interstitial= new InterstitialAd(c);
				interstitial.setAdUnitId(full_screen_ad_unit_id);		        
				AdRequest adRequest= new AdRequest.Builder().build();		        
				AdListener adListener= new AdListener() {
					@Override
					public void onAdClosed() {}
					@Override
					public void onAdFailedToLoad(int errorCode) {}
					@Override
					public void onAdLeftApplication() {}
					@Override
					public void onAdOpened() {}
					@Override
					public void onAdLoaded() {
						Log.d("OK", "Received ad");
						// The interstitial is shown from onAdLoaded, which is how it appears
						// without a separate call.
						if(interstitial.isLoaded())			        
						interstitial.show();
					}
				};
		        interstitial.loadAd(adRequest);
		        interstitial.setAdListener(adListener);
			}
		}else{
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD){
				// Clearing the container first keeps repeated calls from stacking banners.
				adView.removeAllViews();
				AdListener adListener= new AdListener() {
					@Override
					public void onAdClosed() {}
					@Override
					public void onAdFailedToLoad(int errorCode) {}
					@Override
					public void onAdLeftApplication() {}
					@Override
					public void onAdOpened() {}
					@Override
					public void onAdLoaded() {
						// Here the master flag is checked again at load time and only a log line
						// is written; the banner stays.
						if(!GlobParams.getStringData(GlobParams.ADMOB_AD_ENABLED).equals("Y")){
							Log.v("adSet", "ad closed");
						}
					}
				};
				AdView ad = new AdView(c);
				ad.setAdUnitId(banner_ad_unit_id);
				ad.setAdSize(AdSize.SMART_BANNER);
				AdRequest adRequest = new AdRequest.Builder().build();
				ad.setAdListener(adListener);
				// The banner is attached to the container before its request starts.
				adView.addView(ad);
				ad.loadAd(adRequest);
			}
		}
	}
}
