/*
 * Stand-in for Google Cloud Messaging (push). No push service exists here: register() makes a
 * registration id on this device and keeps it, and getMessageType() reads the type that a
 * received push intent carries, so an intent built like a GCM one (action RECEIVE, extras) is
 * handled as the service would hand it over.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	final Context mContext;

	GoogleCloudMessaging(Context context) {
		mContext = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** The message type of a received push intent ("gcm" unless it names another), null for any other intent. */
	public String getMessageType(Intent intent) {
		if (!ACTION_RECEIVE.equals(intent.getAction()))
			return null;
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}

	/** The registration id of this device: made on the first call and kept in the app's preferences. */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0)
			throw new IOException("MISSING_SENDER");
		synchronized (GoogleCloudMessaging.class) {
			SharedPreferences sp = mContext.getSharedPreferences("gcm.standin", Context.MODE_PRIVATE);
			String id = sp.getString("regid", null);
			if (id == null) {
				id = "local-" + UUID.randomUUID().toString();
				sp.edit().putString("regid", id).commit();
			}
			return id;
		}
	}
}
