/*
 * Stand-in for the device's push service, which cannot be had here. It only hands out the push
 * id of an app: generated once per app key and kept in the app's preferences. It delivers nothing.
 */
package devicepush;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;

public final class DevicePushService {

	private DevicePushService() {
	}

	/**
	 * Registers the app and returns its push id.
	 */
	public static String register(Context context, String appKey) {
		SharedPreferences preferences = context.getSharedPreferences("device_push", Context.MODE_PRIVATE);
		String pushId = preferences.getString(appKey, null);
		if (pushId == null) {
			pushId = UUID.randomUUID().toString();
			preferences.edit().putString(appKey, pushId).apply();
		}
		return pushId;
	}
}
