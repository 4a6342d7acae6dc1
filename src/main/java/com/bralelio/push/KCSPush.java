package com.bralelio.push;

import android.app.Application;
import android.content.BroadcastReceiver;

import com.bralelio.BralelioSettings;
import com.bralelio.BralelioUser;
import com.bralelio.KCSClient;

import devicepush.DevicePushService;

/**
 * Registers the app with the device's push service and links the push id it gives to the
 * current user.
 */
public class KCSPush {

	/**
	 * One instance for the process, created eagerly.
	 */
	private static final KCSPush instance = new KCSPush();

	private KCSClient client;
	private String pushId;
	private Class<? extends BroadcastReceiver> intentReceiver;
	private KCSPushNotificationBuilder notificationBuilder;

	public static KCSPush getInstance() {
		return instance;
	}

	public void initialize(KCSClient client) {
		this.client = client;
	}

	public void enablePush(Application app, BralelioSettings settings) {
		// A null id from register leaves push off.
		pushId = DevicePushService.register(app, settings.getString(BralelioSettings.Option.APP_KEY));
	}

	public boolean isPushEnabled() {
		return pushId != null;
	}

	/**
	 * The receiver and the builder are kept for the delivery of pushes.
	 */
	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiverClass) {
		// Only stored here.
		this.intentReceiver = receiverClass;
	}

	public void setNotificationBuilder(KCSPushNotificationBuilder builder) {
		this.notificationBuilder = builder;
	}

	/**
	 * Stores the push id as attribute _push of the current user, when push is on and a user is
	 * current.
	 */
	public static void linkPushIdToCurrentUser() {
		// Before initialize there is no client and so no user; nothing is linked.
		BralelioUser user = instance.client == null ? null : instance.client.getCurrentUser();
		if (instance.isPushEnabled() && user != null) {
			user.setAttribute("_push", instance.pushId);
			// Runs only when both conditions hold; otherwise the user is not touched.
			user.saveUser();
		}
	}
}
