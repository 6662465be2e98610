/*
 * Keeps a static handle to the running service so SpideRevolution can schedule or cancel the coin
 * notification. SendNotification sets a wake-up alarm that later sends a broadcast carrying SEND
 * and the coin count, and CancelNotification broadcasts CANCEL at once.
 */
package com.ralrovel.spiderevolution;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Calendar;

public class MyService extends Service
{

	/**
	 * Null until onCreate has run; the activity polls for it.
	 */
	static MyService instance;
	AlarmManager aManager;
	static final String ACTION="com.ralrovel.spiderevolution.MyService";
	float TimeSpan;
		
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		
		instance = this;
		super.onCreate();
	}
	
	public void SendNotification(String timeSpan,String coins){
		
		Intent intent=new Intent();
		intent.setAction(ACTION);
		intent.putExtra("STATUS", MyReceiver.SEND);
		intent.putExtra("COINS", coins);
		// timeSpan is in minutes and may be fractional: "1.5" gives 90 seconds at the add below,
		// and non-numeric text throws NumberFormatException.
		TimeSpan = Float.parseFloat(timeSpan);
		// Request code 0 with the same action gives the same PendingIntent each time, so a new
		// call replaces the alarm already set, and FLAG_UPDATE_CURRENT gives it this call's coins.
		PendingIntent pi=PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();  
        calendar.setTimeInMillis(System.currentTimeMillis());  
        calendar.add(Calendar.SECOND, (int)(TimeSpan*60));
		aManager=(AlarmManager)getSystemService(ALARM_SERVICE);
		// RTC_WAKEUP fires at that wall-clock time even while the device sleeps.
		aManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pi);
	}
    
	public void CancelNotification(){		
		Intent it=new Intent();
		it.setAction(ACTION);
		it.putExtra("STATUS", MyReceiver.CANCEL); 
		sendBroadcast(it);
	}
	
	public static MyService getInstance() {
		return instance;
	}

}
