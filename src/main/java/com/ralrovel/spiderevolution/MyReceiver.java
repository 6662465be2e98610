/*
 * Posts or removes the status-bar coin notification on a broadcast: STATUS "1" shows a message
 * that opens SpideRevolution when tapped, and "-1" cancels it.
 */
package com.ralrovel.spiderevolution;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyReceiver extends BroadcastReceiver
{
	NotificationManager NM;
	public final static String SEND ="1";
	public final static String CANCEL="-1";
	boolean haveNotification = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		NM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String cmd = intent.getStringExtra("STATUS");

		// STATUS must be present, since a missing extra makes cmd null and equals throws; COINS
		// must then parse as an int.
		if(cmd.equals(SEND)) {
			
			String coins = intent.getStringExtra("COINS");
			int NumOfCoins = Integer.parseInt(coins);
			Intent it=new Intent(context, SpideRevolution.class);
			PendingIntent pi=PendingIntent.getActivity(context, 0, it, 0);
			Notification myNotification=new Notification();
			myNotification.icon=R.drawable.app_icon;
			myNotification.flags=Notification.FLAG_AUTO_CANCEL;
			myNotification.defaults=Notification.DEFAULT_ALL;
			if(NumOfCoins>0){
			myNotification.setLatestEventInfo(context, "捕虫达人", "在你离开的这段时间，系统送给你" + coins + " 个金币,继续战斗吧！", pi);
			}else{
			myNotification.setLatestEventInfo(context, "捕虫达人", "你有足够的金币，继续战斗吧，英勇的捕虫达人!^_^", pi);
			}
			haveNotification = true;
			// The icon id doubles as the notification id, so a repeat SEND replaces the
			// notification and the cancel below matches it.
			NM.notify(R.drawable.app_icon, myNotification);
		}
		// haveNotification is set only by a SEND handled on this same receiver object.
		if(cmd.equals(CANCEL) && haveNotification){			
           NM.cancel(R.drawable.app_icon);
		}

	}
	
	
}
