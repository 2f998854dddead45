package velnerel.lib;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/** Holds this device's push registration id, which the login sends to the game server. */
public class GcmHelper {
	/** The push project's sender id. */
	static final String SENDER_ID = "ms4";

	/** Empty until the registration is done. */
	public static String regid = "";

	/** Registers for push messages off the UI thread, where the push service may block. */
	public static void register(Context context) {
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		new Thread(new Runnable() {
			public void run() {
				try {
					regid = gcm.register(SENDER_ID);
				} catch (IOException e) {
					Log.e("velnerel.lib", "GCM registration failed: " + e);
				}
			}
		}, "GcmHelper").start();
	}
}
