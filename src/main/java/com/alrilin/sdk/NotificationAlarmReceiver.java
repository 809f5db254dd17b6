/*
 * Forwards each broadcast it receives to NotificationService, copying the broadcast intent's
 * extras so the service can build the notification.
 */
package com.alrilin.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationAlarmReceiver extends BroadcastReceiver {
	public NotificationAlarmReceiver() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, NotificationService.class);
		i.putExtras(intent);

		context.startService(i);
	}
}
