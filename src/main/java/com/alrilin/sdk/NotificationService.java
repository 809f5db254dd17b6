/*
 * Builds and posts a system notification from the extras of each intent it receives, such as those
 * forwarded by NotificationAlarmReceiver. As an IntentService it handles queued intents one at a
 * time on a worker thread and stops itself once none remain.
 */
package com.alrilin.sdk;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotificationService extends IntentService {
		public NotificationService(){
		super("NotificationService");
		}

		@Override
		public void onCreate() {
		super.onCreate();
		}
		
		@Override
		public void onDestroy() {
		super.onDestroy();
		}


		@Override
		protected void onHandleIntent(Intent workIntent) {
		Bundle extras = workIntent.getExtras();
		// The id keys the posted notification, so a later intent with the same id replaces the
		// earlier one; missing extras fall back to id 0 and a fixed title and body.
		int id = extras.getInt("id",0);
		String title = extras.getString("title", "ShineApp");
		String body = extras.getString("body", "Shine App Notification");

		NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		Intent myintent = new Intent(getApplicationContext(),TheActivity.class);
		Notification notification = new Notification(getResources().getIdentifier("ic_launcher","drawable", getPackageName()),body,System.currentTimeMillis());
		// Every default: sound, vibration and lights.
		notification.defaults = Notification.DEFAULT_ALL;

		// CLEAR_TOP with SINGLE_TOP brings an existing TheActivity to the front, clearing
		// activities above it, instead of creating a second one; AUTO_CANCEL removes the
		// notification once it is tapped.
		myintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingNotificationIntent = PendingIntent.getActivity(getApplicationContext(),0,myintent,PendingIntent.FLAG_UPDATE_CURRENT);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.setLatestEventInfo(getApplicationContext(),title,body,pendingNotificationIntent);
		notificationManager.notify(id,notification);

		}
		}
