/*
 * Checks scheduled notifications. A broadcast to NotificationAlarmReceiver carries an id and
 * optional title and body extras. The receiver starts NotificationService, which posts the
 * notification under that id. Robolectric does not run started services by itself, so alarm takes
 * the started intent and runs the IntentService by hand before reading what the
 * NotificationManager holds.
 */
package com.alrilin.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** The alarm's broadcast, then what the host does with the service the receiver starts. */
	private Notification alarm(int id, Bundle extras) {
		// putExtras copies title and body next to the id; an empty bundle adds nothing.
		app.sendBroadcast(new Intent(app, NotificationAlarmReceiver.class).putExtra("id", id).putExtras(extras));
		// Idling delivers the broadcast, so the receiver has started the service before it is
		// looked up.
		Launcher.idle();
		Robolectric.buildIntentService(NotificationService.class, shadowOf(app).getNextStartedService())
				.create().handleIntent();
		return shadowOf(manager).getNotification(id);
	}

	private static Bundle texts(String title, String body) {
		Bundle extras = new Bundle();
		extras.putString("title", title);
		extras.putString("body", body);
		return extras;
	}

	@Test
	public void alarmPostsNotificationThatOpensTheActivity() {
		Notification notification = alarm(7, texts("Energy", "Your energy is full"));
		assertEquals("Energy", shadowOf(notification).getContentTitle());
		assertEquals("Your energy is full", shadowOf(notification).getContentText());
		assertEquals(R.drawable.ic_launcher, notification.icon);
		// The notification is expected to cancel itself when tapped, and to bring an existing
		// TheActivity to the front instead of stacking a new one.
		assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(TheActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());

		// Reusing id 7 replaces the earlier notification rather than adding a second one.
		alarm(7, texts("Chest", "A chest is ready"));
		assertEquals(1, shadowOf(manager).size());
		assertEquals("Chest", shadowOf(shadowOf(manager).getNotification(7)).getContentTitle());

		// With no title or body, fixed default texts are expected.
		Notification plain = alarm(8, new Bundle());
		assertEquals("ShineApp", shadowOf(plain).getContentTitle());
		assertEquals("Shine App Notification", shadowOf(plain).getContentText());
	}
}
