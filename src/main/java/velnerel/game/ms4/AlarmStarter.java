/*
 * Keeps scheduled local alarms in the MS4ALARM preferences as JSON strings under keys "ID=<rid>",
 * and schedules each with AlarmManager to open AlarmPopup at its time. RegisterAlarm builds and
 * saves the JSON, then startAlarm schedules it, and clearAlarm cancels and deletes one entry. On
 * boot, onReceive replays every saved entry through startAlarm, because AlarmManager does not keep
 * alarms across a reboot. One RID maps to one saved entry and one PendingIntent, so registering
 * the same RID again replaces the earlier alarm.
 */
package velnerel.game.ms4;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Map;

import velnerel.game.ms4.Google.R;

import org.json.JSONException;
import org.json.JSONObject;

/** register(or unregister) local timed alarm messages
 * <br>called when startup device
 *
 */
public class AlarmStarter extends BroadcastReceiver {
	static final String strPref = "MS4ALARM";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			restartAlarm(context);
    	}
	}

	/**
	 * @param context
	 */
	void restartAlarm(Context context) {
		// Only keys starting with ID= are alarms; an entry whose JSON fails to parse is logged and
		// skipped, and expired entries are dropped by startAlarm.
		SharedPreferences pref = context.getSharedPreferences(strPref, Context.MODE_PRIVATE);
		Map<String, ?> mapAlarms = pref.getAll();
		for(String key: mapAlarms.keySet()) {
			try {
				if(key.startsWith("ID=") == false) continue;
				JSONObject json = new JSONObject(pref.getString(key, ""));
				startAlarm(context, json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * @param context
	 * @param alarm
	 */
	static void clearAlarm(Context context, int alarm) {
		// The PendingIntent is rebuilt from the saved JSON with the same request code and target
		// class, which makes it match the one given to AlarmManager so cancel works; the entry is
		// removed even when its JSON can't be parsed.
		SharedPreferences pref = context.getSharedPreferences(strPref, Context.MODE_PRIVATE);
		String key = "ID="+alarm;
		if(!pref.contains(key)) return;
		try {
			JSONObject json = new JSONObject(pref.getString(key, ""));
			PendingIntent pendingStart = AlarmPopup.buildIntent(context, alarm, json);
			AlarmManager alarmManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	
			alarmManager.cancel(pendingStart);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.remove("ID="+alarm);
		editor.apply();
	}

	/**
	 * @param context
	 * @param json
	 * @throws JSONException 
	 */
	public static void startAlarm(Context context, JSONObject json) throws JSONException {
		// A missing or zero RID means no alarm is set; a time already past deletes the saved entry
		// instead of scheduling it, so a boot after the due time shows no stale alarms.
		if(json.isNull(AlarmPopup.JSON_RID)) return;	//no use
		int iRid = json.getInt(AlarmPopup.JSON_RID);
		long when = json.getLong(AlarmPopup.JSON_WHEN);
		if(iRid==0) return; //null ID no effect
		long now = Calendar.getInstance().getTimeInMillis();
		if(now > when) { //remove expired setting
			clearAlarm(context, iRid);
			return;
		}

		
		PendingIntent pendingStart = AlarmPopup.buildIntent(context, iRid, json);

		AlarmManager alarmManager=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling first clears any earlier alarm for this RID; RTC_WAKEUP uses wall-clock time
		// and wakes the device when the alarm comes due.
		alarmManager.cancel(pendingStart);	//remove older registered
		alarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingStart);
	}
	
	/**
	 * @param context 系統代碼
	 * @param iRid 指定一組代碼, 可重複設定也只會產生一個提醒
	 * @param strTitle 提醒標題
	 * @param strMsg   提醒訊息
	 * @param delaySeconds 幾秒後發動
	 */
	public static void RegisterAlarm(Context context, int iRid, int category
			, String strTitle, String strMsg, int delaySeconds) {
		RegisterAlarm(context, iRid, category, strTitle, strMsg, delaySeconds, R.drawable.app_icon, R.raw.fx_drum);
	}//note: you need a sound in R.raw.
	/**
	 * Saves the alarm, schedules it, then removes every notification the app is showing; an ID of
	 * 0 is ignored. Example: iRid 7 with delaySeconds 60 at time T stores key "ID=7" with When
	 * T+60000.
	 */
	public static void RegisterAlarm(Context context, int iRid, int category
			, String strTitle, String strMsg, int delaySeconds, int iIcon, int iSound) {
		if(iRid==0) return; //null ID no effect
		SharedPreferences pref = context.getSharedPreferences(strPref, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		JSONObject json = new JSONObject();
		try {
			json.put(AlarmPopup.JSON_RID, iRid);
			json.put(AlarmPopup.JSON_TITLE, strTitle);
			json.put(AlarmPopup.JSON_MSG, strMsg);
			// Multiplying by 1000L keeps the product long; as int it would overflow for delays
			// past 2,147,483 seconds, about 24.8 days.
			json.put(AlarmPopup.JSON_WHEN, Calendar.getInstance().getTimeInMillis() + delaySeconds*1000L);
			json.put(AlarmPopup.JSON_ICON, iIcon);
			json.put(AlarmPopup.JSON_SOUND, iSound);
			json.put(AlarmPopup.JSON_CAT, category);
			editor.putString("ID="+iRid, json.toString());
			editor.commit();	//must COMMIT
			startAlarm(context, json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		//remove all notifications
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
	}
}
