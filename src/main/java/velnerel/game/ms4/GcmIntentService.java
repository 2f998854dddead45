/*
 * Handles incoming GCM push messages on the IntentService worker thread and turns each accepted
 * one into an AlarmPopup, using the same JSON keys as local alarms. A message counts as mail when
 * its collapse_key is "Mail" in any case and as war otherwise, and it is dropped when that
 * category's bit is off. The bit mask lives in the MS4GCM preferences, written by
 * setNotificationType and read by IsEnabled, which AlarmPopup also calls for local alarms.
 */
package velnerel.game.ms4;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import velnerel.game.ms4.Google.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * GCM message handler
 *
 */

public class GcmIntentService extends IntentService {

	public static final int NOTIFICATION_ID = 1;
	static final String TAG = "MS4GCM";
	NotificationCompat.Builder builder;
	public static final int TYPE_WAR = 1;
	public static final int TYPE_MAIL = 2;
	public static final int TYPE_TURN = 4;
	
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		if (!extras.isEmpty()) {  
			// has effect of unparcelling Bundle
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				boolean bMail = (extras.getString("collapse_key").compareToIgnoreCase("Mail")==0);
				//check it is accept or not
				if(IsEnabled(this, bMail ? TYPE_MAIL : TYPE_WAR)) {
					String text = extras.getString("text");
					//format: title\nWhat\nMessage
					String a[] = text.split("\\\\n");
					if(a.length>2)
						sendNotification(bMail, a[1], a[2]);
					else
						sendNotification(bMail, "", text);
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Posts nothing itself: it packs icon, sound, title, message and category into the JSON and
	 * starts AlarmPopup at once through a one-shot PendingIntent, so the popup does the sound,
	 * notification and dialog. No RID or When is set, since AlarmPopup reads neither.
	 */
	private void sendNotification(boolean isMail, String msg_title, String message) {
		int rid = isMail ? R.drawable.mail_icon : R.drawable.app_icon;
		JSONObject json = new JSONObject();
		try {
			json.put(AlarmPopup.JSON_ICON, rid);
			json.put(AlarmPopup.JSON_SOUND, isMail ? R.raw.fx_zzing : R.raw.fx_drum);
			json.put(AlarmPopup.JSON_TITLE, msg_title);
			json.put(AlarmPopup.JSON_MSG, message);
			json.put(AlarmPopup.JSON_CAT, isMail ? TYPE_MAIL : TYPE_WAR);
		} catch (JSONException e) {
			Log.e(TAG, "JSON build error");
			return;
		}
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0
				, new Intent(getApplicationContext(), AlarmPopup.class).putExtra("json", json.toString()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				, PendingIntent.FLAG_ONE_SHOT);
		try {
			contentIntent.send();
		} catch (PendingIntent.CanceledException e) {}
	}
		
	/**
	 * @param context 
	 * @param type 代碼
	 * @return
	 */
	public static boolean IsEnabled(Context context, int type) {
		// Bit test on the saved mask; with nothing saved, the default 255 enables every type.
		// Example: setNotificationType(true, false, true) stores 1|4 = 5, so TYPE_WAR gives 5&1 =
		// 1, enabled, and TYPE_MAIL gives 5&2 = 0, disabled.
		SharedPreferences pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		int fCheck = pref.getInt("fCheck", 255);
		return ((fCheck&type)!=0);
	}
	/**
	 * Set notification type
	 * @param context
	 * @param bWar
	 * @param bMail
	 * @param bTurn
	 */
	public static void setNotificationType(Context context, boolean bWar, boolean bMail, boolean bTurn) {
		// Each true flag adds its TYPE_ bit; all false stores 0, which turns every category off,
		// because the 255 default applies only when nothing is saved.
		int fCheck = 0;
		if(bWar) fCheck |= TYPE_WAR;
		if(bMail) fCheck |= TYPE_MAIL;
		if(bTurn) fCheck |= TYPE_TURN;
		SharedPreferences pref = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt("fCheck", fCheck);
		editor.commit();
	}
}
