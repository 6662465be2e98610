/*
 * Unity game activity that also hosts an ad banner, analytics sessions, an offer wall with points,
 * and coin notifications, each exposed as a public method for the game to call. Banner requests
 * are turned into messages on mHandler, which posts the show or hide work onto the UI thread. The
 * banner views are built on the first show and only toggled after that. Notification calls go
 * through MyService, which onCreate starts.
 */
package com.ralrovel.spiderevolution;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import cn.obtevel.android.advertising.UMOBAdListener;
import cn.obtevel.android.advertising.UMOBAdView;

import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayerActivity;

import net.youmi.android.appoffers.YoumiOffersManager;
import net.youmi.android.appoffers.YoumiPointsManager;

public class SpideRevolution extends UnityPlayerActivity implements UMOBAdListener 
{
	UMOBAdView adview;
	RelativeLayout ad_table=null;
	Boolean IsShowed = false;
	Handler mHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		YoumiOffersManager.init(this, "YOUR_YOUMI_APP_ID", "YOUR_YOUMI_APP_SECRET");
		Intent i=new Intent(this,MyService.class);
		// Starting the service here lets MyService.getInstance become non-null for the
		// notification methods below.
		startService(i);
		// Created in onCreate on the UI thread, so its messages and posts run there; the show and
		// hide methods need onCreate to have run first.
		mHandler = new Handler() {
	          @Override
	          public void handleMessage(Message msg) {
	        	  
	            int what = msg.what;
	            
	            try
	            {
	              // Only what 4659 is handled, with arg1 0 hiding and 1 showing the banner; other
	              // values are ignored, and exceptions here are swallowed.
	              if (what == 4659) {
	            	  if (msg.arg1 == 0){
	            		  post(removeUmobAd);
	            		 	  }else if (msg.arg1 == 1){
	            		  post(mUpdateResults);            		  
	                   } 
	                 } 
	               }catch (Exception e){ 
	            	 }
	             }
	      };
	}
	
	final Runnable mUpdateResults = new Runnable() {
	    @Override
	    public void run() {
	        // The first show builds and adds the views. Later shows only set VISIBLE.
	        if(!IsShowed){	        	
	        	updateResultsInUi();
	        }
	        else{
	        	adview.setVisibility(View.VISIBLE);
	        }
	    }
	};
	
	final Runnable removeUmobAd = new Runnable() {
	    @Override
	    public void run() {
	    	if (ad_table != null){
	    		// ad_table and adview are assigned together, so the check also guards adview.
	    		adview.setVisibility(View.GONE);
	    		}
	    }
	};
	
	 /**
	  * Builds a full-width layout holding the banner, aligned to the top and centred, and adds it
	  * on top of the Unity content view. It must run once only, which the IsShowed check in
	  * mUpdateResults ensures.
	  */
	 private void updateResultsInUi()
	 {
		    this.ad_table = new RelativeLayout(this);
		    
		    this.adview = new UMOBAdView(this);

		    RelativeLayout.LayoutParams LP=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    LP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		    LP.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		    
		    this.adview.setAdListener(this);
		    this.adview.setBackgroundColor("#ffffffff");
		    this.adview.setTextColor("#ff000000");
		    this.adview.setTransparent(255);
		    this.adview.setRequestInterval(35);
		    this.ad_table.addView(this.adview, LP);

		    RelativeLayout.LayoutParams LP1=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		    addContentView(this.ad_table, LP1);
		    IsShowed = true;
	 }
	
	
	/**
	 * Can be called off the UI thread, since only the message crosses over to mHandler.
	 */
	public void showUmobAds() {
        Message msg = new Message();
        msg.what = 4659;
        msg.arg1 = 1;
        mHandler.sendMessage(msg);
    }

    public void hideUmobAds() {
        Message msg = new Message();
        msg.what = 4659;
        msg.arg1 = 0;
        mHandler.sendMessage(msg);
    }
	
	@Override
	public void onADClick(UMOBAdView ad) {
	}

	@Override
	public void onFailedToReceiveFreshAd(UMOBAdView ad) {
	}

	@Override
	public void onReceivedAd(UMOBAdView ad) {
	}

	/**
	 * Session start and end go straight to the analytics agent with this activity as context.
	 */
	public void onStartSession(){
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	
	public void onEndSession() {
		FlurryAgent.onEndSession(this);
	}

	public void LogEvent(String eventId) {
		FlurryAgent.logEvent(eventId);
	}
	
	public void showYoumiOffer() {
		YoumiOffersManager.showOffers(this, 0);
    }
	
	public int getYoumiPoints() {
		return YoumiPointsManager.queryPoints(this);          
	}  
	
	public void spendYoumipoints(int numOfPoint) {
		YoumiPointsManager.spendPoints(this, numOfPoint);	
	}
	
	/**
	 * MyService.getInstance() is null until the service started in onCreate has been created, as
	 * startService is asynchronous, so until then a call waits for it on the UI thread.
	 */
	public void SendNotification(final String timeSpan,final String coins) {		
		if (MyService.getInstance() == null) {
			// Retries on the UI thread every 100 ms with the same arguments until the service
			// exists.
			mHandler.postDelayed(new Runnable() { public void run() { SendNotification(timeSpan, coins); } }, 100);
			return;
		}
		MyService.getInstance().SendNotification(timeSpan,coins);	
	}
	
	public void CancelNotification() {		
		if (MyService.getInstance() == null) {
			// Same 100 ms retry as SendNotification.
			mHandler.postDelayed(new Runnable() { public void run() { CancelNotification(); } }, 100);
			return;
		}
		MyService.getInstance().CancelNotification();
	}

}
